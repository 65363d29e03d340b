/*
 * Runs DeleteProblemEntities in the shared scope of an ordinary ChangeScope, clearing the recorded
 * resolution problems.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.shared

internal object ClearProblemEntities : (ChangeScope) -> Unit {
    override fun invoke(scope: ChangeScope) {
        scope.shared(DeleteProblemEntities)
    }
}
