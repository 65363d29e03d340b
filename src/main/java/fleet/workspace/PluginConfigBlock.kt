package fleet.workspace

import com.jetbrains.rhizomedb.singletonOrNull
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity
import fleet.common.plugins.currentShipPluginVersion
import fleet.kernel.change
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Brings the workspace's plugin configuration up to date: stores the launcher's resolved config, or
 * resolves the configured plugins and applies the result (or proposes it, unless approved, again
 * whenever the approvals change); then follows the configuration in effect.
 */
internal fun pluginConfigBlock(pluginsMode: PluginConfigResolutionMode, provideMarketplaceRepository: Boolean): suspend CoroutineScope.() -> Unit = {
  val logger = WorkspacePlugins.logger
  when (pluginsMode) {
    is PluginConfigResolutionMode.Resolved -> change { PluginsConfigEntityChange(pluginsMode)(this) }
    is PluginConfigResolutionMode.Resolve -> {
      // Resolution runs before the change, outside the transaction.
      val result = initialPluginConfigResolution(pluginsMode.config, currentShipPluginVersion(), pluginsMode.trustedRepository)
      change {
        // Problems from an earlier resolution are cleared before this one's are written.
        ClearProblemEntities(this)
        SharedProblemsWriter(result)(this)
        // A resolved config already present is kept; the initial config is written only when none
        // exists.
        if (singletonOrNull(WorkspaceResolvedPluginsConfigEntity::class) == null) {
          InitialPluginConfigChange(result)(this)
        }
      }
      // approvals are written by the frontend while the workspace runs
      launch {
        // Launched so that the collect at the end, which follows the config while the block runs,
        // is not held up. Each change to the approvals re-applies result.config.
        query(PluginConfigResolutionApprovals).matchesFlow().collectMatches { approvals ->
          change { PluginConfigResolutionChange(result.config, approvals, pluginsMode.defaultConfig, pluginsMode.config)(this) }
        }
      }
    }
  }
  if (provideMarketplaceRepository) logger.info("No marketplace repository is reachable from this workspace")
  query(WorkspaceResolvedPluginConfigsLookup).matchesFlow().collect(WorkspaceResolvedPluginConfigsCollector(FlowCollector { config ->
    logger.info("Plugins config in effect: $config")
  }))
}
