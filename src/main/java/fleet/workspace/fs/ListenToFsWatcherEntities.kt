package fleet.workspace.fs

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.ScanTimestamp
import fleet.common.fs.BatchFsWatcherEntity
import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.Tag
import fleet.common.topology.getServingHostId
import fleet.kernel.change
import fleet.kernel.rete.Query
import fleet.kernel.rete.collect
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.rpc.client.durable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs every file watcher on every workspace root, each on a project root of its own that scans
 * only the files the watcher's patterns match. The project root goes when the pair does.
 */
suspend fun listenToFsWatcherEntities() {
  Query {
    // Pairs every watcher with every root: 3 watchers and 2 roots give 6 coroutines, each with its
    // own project root.
    byEntityType(FsWatcherEntity::class).flatMap { watcher -> byEntityType(SharedWorkspaceRootEntity::class).map { watcher to it } }
  }.launchOnEach { (watcher, root) ->
    val tag = Tag(root.fileAddress, "file watcher")
    val projectRoot = change {
      // Config watchers get their project root from SharedProjectRootInit, the others from
      // SharedProjectRootCreator.
      if (watcher is ConfigWatcherEntity) SharedProjectRootInit(root, tag, watcher)(this)
      else SharedProjectRootCreator(root, tag, watcher)(this)
    }
    try {
      when (watcher) {
        is BatchFsWatcherEntity -> BatchWatcher(this, root, projectRoot, watcher).run()
        is ConfigWatcherEntity -> watchRootLoop(this, root, projectRoot, watcher)
        else -> markDirtyLoop(this, root, projectRoot, watcher)
      }
    }
    finally {
      // NonCancellable lets the delete run although this coroutine is being cancelled when the
      // pair goes.
      withContext(NonCancellable) { change { if (projectRoot.exists()) delete(projectRoot) } }
    }
  }
}

/**
 * Marks each file the scan reports as changed, new or deleted dirty on [watchEntity].
 */
private suspend fun markDirtyLoop(
  spannedScope: CoroutineScope,
  root: SharedWorkspaceRootEntity,
  sharedProjectRoot: SharedProjectRootEntity,
  watchEntity: FsWatcherEntity,
) {
  // Collected again whenever the query result changes. A null result, no service or a retracted
  // entity, is skipped.
  query(FindScanApiReference(spannedScope, root, sharedProjectRoot)).collect { found ->
    val (projectRootId, service) = found ?: return@collect
    // Kept across retries, so a restarted scan resumes after the last update seen.
    val timestamp = Ref.ObjectRef<ScanTimestamp>()
    // The timestamp outside this block carries over into each retry.
    durable {
      service.scan(projectRootId, timestamp.element).collect(WatchRootUpdateCollector(watchEntity, service.getServingHostId(), timestamp))
    }
  }
}
