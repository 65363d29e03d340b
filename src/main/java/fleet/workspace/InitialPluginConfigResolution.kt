/*
 * A suspend wrapper that passes the initial PluginsConfig, the current ship version and the
 * repository straight to resolveWorkspacePlugins and returns its result unchanged.
 */
package fleet.workspace

import fleet.bundles.PluginRepository
import fleet.bundles.PluginResolutionResult
import fleet.bundles.PluginVersion
import fleet.bundles.PluginsConfig
import fleet.bundles.resolveWorkspacePlugins

internal suspend fun initialPluginConfigResolution(
  initialPluginsConfig: PluginsConfig,
  currentShipVersion: PluginVersion,
  trustedPluginsRepo: PluginRepository
): PluginResolutionResult {
  return resolveWorkspacePlugins(
    initialPluginsConfig,
    currentShipVersion,
    trustedPluginsRepo
  )
}
