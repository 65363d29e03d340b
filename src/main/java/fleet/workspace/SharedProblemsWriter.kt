/*
 * Runs ProblemsCreator in the shared scope of an ordinary ChangeScope, so that the problems of one
 * resolution result are written as shared entities.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.bundles.PluginResolutionResult
import fleet.kernel.shared

internal class SharedProblemsWriter(
    private val resolutionResult: PluginResolutionResult
) : (ChangeScope) -> Unit {
    override fun invoke(scope: ChangeScope) {
        scope.shared(ProblemsCreator(resolutionResult))
    }
}
