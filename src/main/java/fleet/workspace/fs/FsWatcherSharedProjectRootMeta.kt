package fleet.workspace.fs

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.SharedProjectRootEntity

/**
 * Marks a project root as made for [watcher]: it scans only the files the watcher's patterns match.
 */
interface FsWatcherSharedProjectRootMeta : LegacyEntity {
  /**
   * Deleting the root or the watcher deletes this marker too.
   */
  @CascadeDeleteBy
  var root: SharedProjectRootEntity

  @CascadeDeleteBy
  var watcher: FsWatcherEntity
}

internal fun ChangeScope.FsWatcherSharedProjectRootMetaProvider(root: SharedProjectRootEntity, watch: FsWatcherEntity): FsWatcherSharedProjectRootMeta {
  // The patterns are set in the same change that makes the marker, so the two are written
  // together.
  root.filePatterns = watch.filePathSuffix
  return new(FsWatcherSharedProjectRootMeta::class) {
    this.root = root
    watcher = watch
  }
}
