/*
 * Initializer that stores the given config on a WorkspaceResolvedPluginsConfigEntity.
 * ApplyResolvedConfig uses it only when no such entity exists yet.
 */
package fleet.workspace

import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity

internal class ResolvedConfigSetter(private val resolvedConfig: ResolvedPluginsConfig) : (WorkspaceResolvedPluginsConfigEntity) -> Unit {
    override fun invoke(entity: WorkspaceResolvedPluginsConfigEntity) {
        entity.resolvedPluginsConfig = resolvedConfig
    }
}
