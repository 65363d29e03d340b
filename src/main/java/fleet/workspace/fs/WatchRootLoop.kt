/*
 * Turns a scan service's file updates for a project root into open and close requests for text
 * documents. Each new or changed file gets its own watcher coroutine, which replaces any earlier
 * one. A deleted file has its watcher cancelled and a Close request sent. Every update advances
 * the since timestamp, and all requests go through a channelFlow into the workspace document
 * service's openTextDocuments.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.api.ScanTimestamp
import fleet.api.Update
import fleet.common.DocumentService
import fleet.common.document.OpenCloseTextDocumentRequest
import fleet.common.document.openTextDocuments
import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.servingHostId
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

internal suspend fun watchRootLoop(
  spannedScope: CoroutineScope,
  root: SharedWorkspaceRootEntity,
  sharedProjectRoot: SharedProjectRootEntity,
  watchEntity: ConfigWatcherEntity,
) {
  query { findScanApi(spannedScope, root, sharedProjectRoot) }.collect { rootAndService ->
    val (projectRootId, serviceEntity) = rootAndService ?: return@collect
    val servingHostId = serviceEntity.servingHostId
    // Last seen scan timestamp, so a restarted scan resumes from where it left off.
    var since: ScanTimestamp? = null
    DocumentService.workspaceDocumentService().openTextDocuments(channelFlow {
      durable {
        // Holds the running watcher job for each file address.
        val watchingFiles = mutableMapOf<FileAddress, Job>()
        serviceEntity.scan(projectRootId, since).collect { update ->
          val fileAddress = FileAddress(servingHostId, update.path)
          when (update) {
            is Update.Changed, is Update.New -> {
              // Joining after the cancel lets the old watcher finish before its replacement starts
              // sending on the same channel.
              watchingFiles[fileAddress]?.cancelAndJoin()
              watchingFiles[fileAddress] = launch { watchFile(fileAddress, channel) }
              since = update.timestamp
            }
            is Update.Deleted -> {
              watchingFiles[fileAddress]?.cancelAndJoin()
              // The Close request is sent only after the watcher has stopped, so that watcher
              // cannot send anything after the Close.
              channel.send(OpenCloseTextDocumentRequest.Close(fileAddress))
              since = update.timestamp
            }
            else -> since = update.timestamp
          }
        }
      }
    }, watchEntity.factory)
  }
}
