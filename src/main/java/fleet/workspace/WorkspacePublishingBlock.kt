/*
 * Builds a block that calls withWorkspacePublishing with the connection's request dispatcher, the
 * ship bundle's descriptor and a publishing launch block.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import kotlinx.coroutines.CoroutineScope

/**
 * The plugin mode, marketplace flag, body and address pass straight through to
 * publishingLaunchBlock.
 */
internal fun workspacePublishingBlock(
  localConnection: LocalConnection,
  shipBundle: ShipBundle,
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  body: suspend CoroutineScope.(LocalWorkspace) -> Unit,
  realAddress: RealAddress
): suspend CoroutineScope.() -> Unit = {
  withWorkspacePublishing(localConnection.requestDispatcher, shipBundle.shipBundleDescriptor, publishingLaunchBlock(pluginsMode, provideMarketplaceRepository, body, realAddress))
}
