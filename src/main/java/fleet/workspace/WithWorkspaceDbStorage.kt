/*
 * Opens the workspace's local database storage, prepares it, creates the workspace entity, runs a
 * server engine on that entity, and hands the resulting LocalWorkspace to the caller's body. Steps
 * run in a fixed order: migrateEntities, a kernel change, the plugin contribution, then key setup
 * and the engine side by side. Documents are stored last, once the inner scope has finished.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.document.storeAllUnsavedDocuments
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.withLocalDbStorage
import fleet.common.workspaceDbStorageKey
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipBundle
import fleet.kernel.change
import fleet.kernel.kernel
import fleet.kernel.plugins.contribute
import fleet.kernel.plugins.findPluginScope
import fleet.rpc.core.Serialization
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Suppress("detekt:LongParameterList")
suspend fun CoroutineScope.withWorkspaceDbStorage(
  host: String,
  port: Int,
  localConnection: LocalConnection,
  name: String,
  workspaceId: WorkspaceId,
  workspaceHostId: HostId,
  lobbyAddress: String,
  serialization: Serialization,
  sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>,
  shipBundle: ShipBundle,
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  body: suspend CoroutineScope.(LocalWorkspace) -> Unit,
) {
  // The `!!` throws if the caller's coroutine context has no LocalStorage element, so callers must
  // install one first.
  val localStorage = coroutineContext[LocalStorage]!!
  withLocalDbStorage("db", workspaceDbStorageKey, localStorage, serialization) {
    migrateEntities()
    change {
      kernelChangeAction()
    }
    // The inner scope waits for both the launched key job and the engine; if one fails, the other
    // is cancelled.
    coroutineScope {
      val kernel = kernel()
      val pluginScope = findPluginScope(WorkspacePlugin)
      // The workspace entity is made, and the workspace's services registered, in one contribution.
      val workspaceEntity = contribute(pluginScope) {
        WorkspaceEntityInitializer(name, workspaceId, workspaceHostId, lobbyAddress, kernel, localConnection, serialization)(this)
      }
      // Key setup is not awaited, so the engine and body may start before it completes.
      launch {
        initWorkspaceKeys(workspaceEntity)
      }
      // The sharedFsd binding suspends until the deferred completes, and localConnection serves as
      // both client and server queue.
      withServerEngine(
        host = host,
        port = port,
        requestDispatcher = localConnection.requestDispatcher,
        body = {
          runEngine(
            bindSharedFsd = sharedFsdInstanceDeferred::await,
            bindLocalHostId = { workspaceHostId },
            bindWorkspaceEntity = { workspaceEntity },
            bindClientQueue = {
              localConnection
            },
            bindServerQueue = {
              localConnection
            },
            bindSerialization = { serialization },
            bindShipBundle = { shipBundle },
            bindPluginConfigResolutionMode = { pluginsMode },
            provideMarketplaceRepository = provideMarketplaceRepository
          ) { localWorkspace ->
            body(localWorkspace)
          }
        },
      )
    }
    // Reached only if the inner scope returns normally; an exception there skips this call.
    storeAllUnsavedDocuments()
  }
}
