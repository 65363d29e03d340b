/*
 * Initializer that ApplyResolvedConfig uses when creating a WorkspaceConfigUpdateEntity; it stores
 * the resolved config as the proposal awaiting approval.
 */
package fleet.workspace

import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.WorkspaceConfigUpdateEntity

internal class ProposedConfigSetter(private val resolvedConfig: ResolvedPluginsConfig)
    : (WorkspaceConfigUpdateEntity) -> Unit {
    override fun invoke(entity: WorkspaceConfigUpdateEntity) {
        entity.proposedConfig = resolvedConfig
    }
}
