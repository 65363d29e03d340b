/*
 * Function object that loads a ship bundle within a database change. It limits loading to the
 * workspace layers and takes its job and context from two coroutine scopes.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope

import fleet.bundles.workspaceLayers
import fleet.common.plugins.loadShip
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.toShipLayerSelector
import fleet.rpc.core.Serialization

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

internal class LoadShipInChange(private val shipBundle: ShipBundle,
                               private val serialization: Serialization,
                               private val shipScope: CoroutineScope,
                               private val spannedScope: CoroutineScope) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    // shipScope gives only its Job and spannedScope its whole coroutine context; the layers become
    // selectors, and the set drops duplicates.
    loadShip(scope,
             shipBundle,
             workspaceLayers.map { it.toShipLayerSelector() }.toSet(),
             serialization,
             shipScope.coroutineContext.job,
             spannedScope.coroutineContext)
  }
}
