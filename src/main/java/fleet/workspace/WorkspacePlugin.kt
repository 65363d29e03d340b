/*
 * A plugin keyed by its own companion object; its load step registers three entries with the
 * contribution scope.
 */
package fleet.workspace

import fleet.common.WorkspacePublicKey
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.workspace.auth.WorkspacePrivateKey

class WorkspacePlugin : Plugin<Unit> {
  /**
   * The companion object serves as the plugin's key, which the key property returns.
   */
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit>
    get() = Companion

  override fun ContributionScope.load(pluginScope: PluginScope) {
    register(LegacyDocumentEntityV1)
    register(WorkspacePublicKey)
    register(WorkspacePrivateKey)
  }
}
