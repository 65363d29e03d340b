/*
 * Builds a two-argument block that ignores both its scope and its Job and runs the workspace
 * publishing block under withWorkers.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.kernel.plugins.withWorkers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun workersBlock(
  localConnection: LocalConnection,
  shipBundle: ShipBundle,
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  body: suspend CoroutineScope.(LocalWorkspace) -> Unit,
  realAddress: RealAddress
): suspend (CoroutineScope, Job) -> Unit {
  // Built once here, so each run of the returned lambda reuses the same block.
  val block = workspacePublishingBlock(localConnection, shipBundle, pluginsMode, provideMarketplaceRepository, body, realAddress)
  return { _, _ ->
    withWorkers(block)
  }
}
