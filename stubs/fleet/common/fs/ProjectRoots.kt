// Stand-in for the platform's project roots (fleet.common.fs): holds only what src/main calls.
package fleet.common.fs

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.SharedEntity
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.ProjectRootsHookService
import fleet.kernel.newShared
import fleet.util.UID
import kotlinx.serialization.Serializable

/** A directory opened as a workspace root. */
interface SharedWorkspaceRootEntity : SharedEntity {
  var fileAddress: FileAddress
}

data class Tag(val fileAddress: FileAddress, val label: String)

/** A project directory under a workspace root, watched and reported on by language backends. */
interface SharedProjectRootEntity : SharedEntity {
  var id: ProjectRootId
  var fileAddress: FileAddress
  var tag: Tag
  @CascadeDeleteBy var workspaceRoot: SharedWorkspaceRootEntity
  /** Only files matching one of these are scanned (all files when null). */
  var filePatterns: List<Pattern>?

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class) {
    val idAttr = attribute<ProjectRootId>("id")
  }
}

/** What a project root looks like to other processes. */
@Serializable
data class ProjectRootDescription(val id: ProjectRootId, val fileAddress: FileAddress, val label: String, val meta: Map<String, String>)

fun SharedProjectRootEntity.toProtocol(): ProjectRootDescription =
  ProjectRootDescription(id, fileAddress, tag.label, mapOf("workspaceRoot" to workspaceRoot.fileAddress.display()))

/** A root that lives only as long as this process (it is not written to the workspace storage). */
fun ChangeScope.createNonDurableSharedProjectRootEntity(root: SharedWorkspaceRootEntity, fileAddress: FileAddress, label: String): SharedProjectRootEntity =
  newShared(SharedProjectRootEntity::class) {
    id = ProjectRootId(UID.random().id)
    this.fileAddress = fileAddress
    tag = Tag(fileAddress, label)
    workspaceRoot = root
  }

interface SharedProjectRootStatusEntity : SharedEntity {
  @CascadeDeleteBy var root: SharedProjectRootEntity
  var projectRootService: ProjectRootsHookService
  var status: ProjectRootStatus
}
