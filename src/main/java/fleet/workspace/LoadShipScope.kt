/*
 * Holds a bundle, serialization and ship scope, then on each call sends hackyNonBlockingChange a
 * LoadShipInChange built with the caller's spanned scope.
 */
package fleet.workspace

import fleet.dock.api.ShipBundle
import fleet.kernel.hackyNonBlockingChange
import fleet.rpc.core.Serialization

import kotlinx.coroutines.CoroutineScope

internal class LoadShipScope(private val shipBundle: ShipBundle,
                            private val serialization: Serialization,
                            private val shipScope: CoroutineScope) {
  suspend operator fun invoke(spannedScope: CoroutineScope) {
    hackyNonBlockingChange(LoadShipInChange(shipBundle, serialization, shipScope, spannedScope))
  }
}
