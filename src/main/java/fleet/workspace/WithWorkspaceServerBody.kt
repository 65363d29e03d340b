package fleet.workspace

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.rpc.core.Serialization
import fleet.tracing.spannedScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Every argument passes unchanged to withWorkspaceDbStorage. The only addition is a tracing span
 * named "withWorkspace", which covers the whole server scope, including the time body runs.
 */
internal suspend fun withWorkspaceServerBody(serialization: Serialization, host: String, port: Int, localConnection: LocalConnection, name: String, workspaceId: WorkspaceId, workspaceHostId: HostId, lobbyAddress: String, sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>, shipBundle: ShipBundle, pluginsMode: PluginConfigResolutionMode, provideMarketplaceRepository: Boolean, body: suspend CoroutineScope.(LocalWorkspace) -> Unit): Unit = spannedScope("withWorkspace") { withWorkspaceDbStorage(serialization = serialization, host = host, port = port, localConnection = localConnection, name = name, workspaceId = workspaceId, workspaceHostId = workspaceHostId, lobbyAddress = lobbyAddress, sharedFsdInstanceDeferred = sharedFsdInstanceDeferred, shipBundle = shipBundle, pluginsMode = pluginsMode, provideMarketplaceRepository = provideMarketplaceRepository, body = body) }

/**
 * Starts the workspace server scope; a missing name defaults to the workspace id, and a missing
 * shared FSD instance to one that serves nothing.
 */
internal suspend fun workspaceServerBody(serialization: Serialization, host: String, port: Int, localConnection: LocalConnection, name: String?, workspaceId: WorkspaceId, workspaceHostId: HostId, lobbyAddress: String, sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>?, shipBundle: ShipBundle, pluginsMode: PluginConfigResolutionMode, provideMarketplaceRepository: Boolean, body: suspend CoroutineScope.(LocalWorkspace) -> Unit) =
  withWorkspaceServerBody(serialization, host, port, localConnection, name ?: workspaceId.uid.id, workspaceId, workspaceHostId, lobbyAddress, sharedFsdInstanceDeferred ?: CompletableDeferred(SharedFsdInstance.None), shipBundle, pluginsMode, provideMarketplaceRepository, body)
