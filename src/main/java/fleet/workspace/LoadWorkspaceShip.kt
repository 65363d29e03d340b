/*
 * Opens a new coroutine scope and hands it to WithShipLoading as the ship scope, so the ship is
 * loaded before body runs; workspaceKernelViewBody builds and invokes this in one call.
 */
package fleet.workspace

import fleet.dock.api.ShipBundle
import fleet.rpc.core.Serialization
import fleet.util.async.withCoroutineScope

import kotlinx.coroutines.CoroutineScope

private class LoadWorkspaceShip(private val body: suspend CoroutineScope.() -> Unit,
                                private val shipBundle: ShipBundle,
                                private val serialization: Serialization) {
  suspend operator fun invoke() {
    withCoroutineScope { shipScope ->
      with(WithShipLoading(body, shipBundle, serialization)) {
        // WithShipLoading declares invoke as a CoroutineScope extension member, so it can be
        // reached only inside with over that instance.
        invoke(shipScope)
      }
    }
  }
}

/**
 * Loads the workspace ship, then runs [body].
 */
@FleetExperimental
internal suspend fun workspaceKernelViewBody(body: suspend CoroutineScope.() -> Unit, shipBundle: ShipBundle, serialization: Serialization) =
  LoadWorkspaceShip(body, shipBundle, serialization)()
