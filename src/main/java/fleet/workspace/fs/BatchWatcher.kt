/*
 * Keeps a watcher entity informed in batches about the files under a shared project root. For each
 * scan service the query finds, it scans the root and builds a set of new or changed file
 * addresses, minus deleted ones. Each time a scan finishes, it hands the last reported set and the
 * current set to the watcher entity.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.api.ScanTimestamp
import fleet.api.Update
import fleet.common.fs.BatchFsWatcherEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.getServingHostId
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope

internal class BatchWatcher(
  private val spannedScope: CoroutineScope,
  private val root: SharedWorkspaceRootEntity,
  private val sharedProjectRoot: SharedProjectRootEntity,
  private val watchEntity: BatchFsWatcherEntity,
) {
  suspend fun run() {
    query(FindScanApiReference(spannedScope, root, sharedProjectRoot)).collect { found ->
      if (found != null) {
        val (projectRootId, scanApiService) = found
        val hostId = scanApiService.getServingHostId()
        // The set last passed to onBatchUpdate, or empty before the first ScanFinished.
        var oldSet = setOf<FileAddress>()
        // Null on the first scan call; after that it holds the timestamp of the last update seen.
        var timestamp: ScanTimestamp? = null
        durable {
          // newSet is declared inside the durable block, so each run of the block starts empty,
          // while oldSet and timestamp are declared outside it and carry over between runs.
          val newSet = mutableSetOf<FileAddress>()
          scanApiService.scan(projectRootId, timestamp).collect { update ->
            if (update is Update.Changed || update is Update.New) {
              newSet.add(FileAddress(hostId, update.path))
            }
            else if (update is Update.ScanFinished) {
              // Report the files collected so far together with the previously reported set.
              watchEntity.onBatchUpdate(oldSet, newSet.toSet())
              oldSet = newSet.toSet()
            }
            else if (update is Update.Deleted) {
              newSet.remove(FileAddress(hostId, update.path))
            }
            // Every kind of update moves the timestamp forward, including ScanFinished and kinds
            // with no effect on the set.
            timestamp = update.timestamp
          }
        }
      }
    }
  }
}
