/*
 * Builds a block that launches the plugin config block as a child job of the receiver scope, then
 * passes that job the supervisor block through use.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun publishingLaunchBlock(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  body: suspend CoroutineScope.(LocalWorkspace) -> Unit,
  realAddress: RealAddress
): suspend CoroutineScope.() -> Unit = {
  val job = launch(block = pluginConfigBlock(pluginsMode, provideMarketplaceRepository))
  job.use(supervisorBlock(body, realAddress))
}
