/*
 * Builds a non-durable shared project root entity for a workspace root from the tag's file address
 * and label. Invoking it with a ChangeScope creates the entity and returns it.
 */
package fleet.workspace.fs

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.Tag
import fleet.common.fs.createNonDurableSharedProjectRootEntity

internal class SharedProjectRootInit(
  private val root: SharedWorkspaceRootEntity,
  private val tag: Tag,
  private val watchEntity: ConfigWatcherEntity,
) : (ChangeScope) -> SharedProjectRootEntity {
  override fun invoke(changeScope: ChangeScope): SharedProjectRootEntity =
    changeScope.createNonDurableSharedProjectRootEntity(root, tag.fileAddress, tag.label).also {
      // The fs-watcher meta provider is attached in the same change scope before the entity is
      // returned, linking it to the given watch entity.
      changeScope.FsWatcherSharedProjectRootMetaProvider(it, watchEntity)
    }

}
