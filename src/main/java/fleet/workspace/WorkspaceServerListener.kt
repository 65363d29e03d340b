/*
 * Starts serving the workspace once the engine is running. runEngine resolves the connector's host
 * and port, builds a listener from its bind callbacks and hands it to runWithAddress. When
 * invoked, the listener records the real address on the workspace entity and waits for the shared
 * FSD instance, if one was given. Inside a saga scope it then serves RPC on the local connection
 * in a background job while the workspace workers block runs.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.common.WorkspaceEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.kernel.change
import fleet.kernel.sagaScope
import fleet.rpc.core.Serialization
import fleet.util.UID
import fleet.util.async.use
import fleet.workspace.topology.servicesDispatching
import io.ktor.server.engine.ApplicationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * All state is fixed at construction. sharedFsdInstanceDeferred may be null, and then fsdInst
 * below is null too.
 */
private class WorkspaceServerListener(
  private val sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>?,
  private val workspaceHostId: HostId,
  private val workspaceEntity: WorkspaceEntity,
  private val localConnection: LocalConnection,
  private val serialization: Serialization,
  private val shipBundle: ShipBundle,
  private val pluginsMode: PluginConfigResolutionMode,
  private val provideMarketplaceRepository: Boolean,
  private val body: suspend CoroutineScope.(ws: LocalWorkspace) -> Unit,
) : suspend (CoroutineScope, RealAddress) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, address: RealAddress) {
    // The address is written to the entity inside a change block before any serving starts, so the
    // entity already holds it when the workspace comes up.
    change {
      workspaceEntity.applyRealAddress(address)
    }

    println("Workspace Server listening to ${address.host}:${address.port}")

    // This suspends until bindSharedFsd, started concurrently by async in runEngine, has finished;
    // with no deferred it yields null without waiting.
    val fsdInst = sharedFsdInstanceDeferred?.await()

    // A new random machine id is generated on each invocation.
    fsdInst.withFsdInstanceServing(serverAddress = address,
                                   hostId = workspaceHostId,
                                   machineId = UID.random()) {
      sagaScope {
        // the local connection is served for as long as the workspace runs
        launch { serveLocalConnection(localConnection, serialization) }.use {
          serveWorkspace(localConnection, shipBundle, pluginsMode, provideMarketplaceRepository, body, address)
        }
      }
    }
  }
}

/**
 * Runs the workspace on this started engine: resolves the address it really listens on, then hands
 * it to the listener.
 */
internal suspend fun ApplicationEngine.runEngine(bindSharedFsd: suspend () -> SharedFsdInstance,
                                                 bindLocalHostId: () -> HostId,
                                                 bindWorkspaceEntity: () -> WorkspaceEntity,
                                                 bindClientQueue: () -> LocalConnection,
                                                 bindServerQueue: () -> LocalConnection,
                                                 bindSerialization: () -> Serialization,
                                                 bindShipBundle: () -> ShipBundle,
                                                 bindPluginConfigResolutionMode: () -> PluginConfigResolutionMode,
                                                 provideMarketplaceRepository: Boolean,
                                                 body: suspend CoroutineScope.(LocalWorkspace) -> Unit) = coroutineScope {
  // Host and port are taken from the engine's own connector rather than from any argument.
  val (host, port) = resolveConnectorAddress(this@runEngine)
  // bindSharedFsd runs in async, so its work overlaps with the remaining binds and with address
  // handling. The server queue, not the client queue, becomes the listener's local connection.
  // coroutineScope does not return until this async child has completed.
  val listener = WorkspaceServerListener(async { bindSharedFsd() }, bindLocalHostId(), bindWorkspaceEntity(), bindServerQueue(),
                                         bindSerialization(), bindShipBundle(), bindPluginConfigResolutionMode(),
                                         provideMarketplaceRepository, body)
  runWithAddress(listener, host, port)
}

/**
 * Serves RPC for the endpoints this process dispatches, until cancelled.
 */
internal suspend fun serveLocalConnection(localConnection: LocalConnection, serialization: Serialization) =
  servicesDispatching(serialization, localConnection.requestDispatcher)

/**
 * Builds the workers block and invokes it at once with this scope and its Job; the !! throws a
 * NullPointerException if the coroutine context holds no Job.
 */
internal suspend fun CoroutineScope.serveWorkspace(localConnection: LocalConnection,
                                                   shipBundle: ShipBundle,
                                                   pluginsMode: PluginConfigResolutionMode,
                                                   provideMarketplaceRepository: Boolean,
                                                   body: suspend CoroutineScope.(LocalWorkspace) -> Unit,
                                                   realAddress: RealAddress) =
  workersBlock(localConnection, shipBundle, pluginsMode, provideMarketplaceRepository, body, realAddress)(this, coroutineContext[Job]!!)
