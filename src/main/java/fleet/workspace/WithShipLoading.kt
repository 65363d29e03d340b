/*
 * Runs ship loading inside a "load workspace ship" span. Only after that span returns does it run
 * body in the calling scope.
 */
package fleet.workspace

import fleet.dock.api.ShipBundle
import fleet.rpc.core.Serialization
import fleet.tracing.spannedScope

import kotlinx.coroutines.CoroutineScope

internal class WithShipLoading(private val body: suspend CoroutineScope.() -> Unit,
                              private val shipBundle: ShipBundle,
                              private val serialization: Serialization) {
  suspend operator fun CoroutineScope.invoke(shipScope: CoroutineScope) {
    spannedScope("load workspace ship") {
      // The span's own scope is passed on as spannedScope, while shipScope comes from the caller.
      LoadShipScope(shipBundle, serialization, shipScope).invoke(this)
    }
    body()
  }
}
