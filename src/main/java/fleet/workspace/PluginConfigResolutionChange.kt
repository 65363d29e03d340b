/*
 * A change function that wraps the resolved config, its approval entities, and the default and
 * current PluginsConfig into an ApplyResolvedConfig and runs it in the scope's shared block.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.bundles.PluginsConfig
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.WorkspaceResolvedConfigApprovalEntity
import fleet.kernel.shared

internal class PluginConfigResolutionChange(
  private val resolvedConfig: ResolvedPluginsConfig,
  private val approvals: Set<WorkspaceResolvedConfigApprovalEntity>,
  private val defaultConfig: PluginsConfig,
  private val config: PluginsConfig
) : (ChangeScope) -> Unit {
  override operator fun invoke(scope: ChangeScope) {
    // The arguments stay in constructor order: resolved, approvals, default, current.
    ApplyResolvedConfig(resolvedConfig, approvals, defaultConfig, config).let(scope::shared)
  }
}
