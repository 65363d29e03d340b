/*
 * Inside the given change scope, creates a non-durable shared project root for the tag's file
 * address and label. It links that root to the watcher entity through meta, then returns the root.
 */
package fleet.workspace.fs

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.Tag
import fleet.common.fs.createNonDurableSharedProjectRootEntity

internal class SharedProjectRootCreator(
  private val root: SharedWorkspaceRootEntity,
  private val tag: Tag,
  private val watchEntity: FsWatcherEntity,
) : (ChangeScope) -> SharedProjectRootEntity {
  override fun invoke(changeScope: ChangeScope): SharedProjectRootEntity {
    val sharedProjectRoot = changeScope.createNonDurableSharedProjectRootEntity(root, tag.fileAddress, tag.label)
    // The root must exist before this call, because the meta refers to it.
    changeScope.FsWatcherSharedProjectRootMetaProvider(sharedProjectRoot, watchEntity)
    return sharedProjectRoot
 }
}
