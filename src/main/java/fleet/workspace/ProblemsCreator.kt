/*
 * Creates one WorkspacePluginsResolutionProblemEntity for each problem, in list order, passing the
 * problem's index to new and naming the entity through ProblemPluginNameSetter. An empty problem
 * list creates nothing.
 */
package fleet.workspace

import fleet.bundles.PluginResolutionResult
import fleet.common.plugins.WorkspacePluginsResolutionProblemEntity
import fleet.kernel.SharedChangeScope

internal class ProblemsCreator(
    private val resolutionResult: PluginResolutionResult
) : (SharedChangeScope) -> Unit {
    override fun invoke(scope: SharedChangeScope) {
        resolutionResult.problems.forEachIndexed { index, problem ->
            scope.new(index, WorkspacePluginsResolutionProblemEntity::class, ProblemPluginNameSetter(problem))
        }
    }
}
