/*
 * Reads the workspace's stored resolved plugin config and pairs it with every PluginReloadRequest
 * entity, or returns null.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity
import fleet.common.plugins.currentShipPluginVersion
import fleet.kernel.plugins.PluginReloadRequest

internal object WorkspaceResolvedPluginConfigsLookup : () -> Pair<ResolvedPluginsConfig, Set<PluginReloadRequest>>? {
  override fun invoke(): Pair<ResolvedPluginsConfig, Set<PluginReloadRequest>>? =
    singletonOrNull(WorkspaceResolvedPluginsConfigEntity::class)?.resolvedPluginsConfig
      ?.takeIf { it.shipVersion == currentShipPluginVersion() }
      ?.let {
        it to byEntityType(PluginReloadRequest::class)
      }
}
