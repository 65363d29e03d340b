/*
 * Deletes every WorkspacePluginsResolutionProblemEntity inside a shared change. When no such
 * entity exists, the loop does nothing and no change is made.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.plugins.WorkspacePluginsResolutionProblemEntity
import fleet.kernel.SharedChangeScope

internal object DeleteProblemEntities : (SharedChangeScope) -> Unit {
    override fun invoke(scope: SharedChangeScope) {
        for (entity in byEntityType(WorkspacePluginsResolutionProblemEntity::class)) {
            scope.delete(entity)
        }
    }
}
