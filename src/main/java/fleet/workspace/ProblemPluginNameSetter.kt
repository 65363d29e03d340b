/*
 * Initializer for a problem entity that copies the plugin name out of the resolution problem; each
 * problem kind keeps its name in a differently named property.
 */
package fleet.workspace

import fleet.bundles.PluginName
import fleet.bundles.PluginResolutionResult
import fleet.common.plugins.WorkspacePluginsResolutionProblemEntity

internal class ProblemPluginNameSetter(
    private val problem: PluginResolutionResult.Problem
) : (WorkspacePluginsResolutionProblemEntity) -> Unit {
    override fun invoke(entity: WorkspacePluginsResolutionProblemEntity) {
        // The when has no else branch, so it must cover every Problem subtype, and a new subtype
        // needs a branch here.
        val name: PluginName = when (problem) {
            is PluginResolutionResult.Problem.PluginNotFound -> problem.name
            is PluginResolutionResult.Problem.Conflict -> problem.pluginName
        }
        entity.pluginName = name
    }
}
