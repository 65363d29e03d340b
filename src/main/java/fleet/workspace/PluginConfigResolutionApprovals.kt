/*
 * Returns every stored WorkspaceResolvedConfigApprovalEntity as a set, the same type that
 * ApplyResolvedConfig takes for its approvals.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.plugins.WorkspaceResolvedConfigApprovalEntity

internal object PluginConfigResolutionApprovals : () -> Set<WorkspaceResolvedConfigApprovalEntity> {
    override fun invoke(): Set<WorkspaceResolvedConfigApprovalEntity> =
        byEntityType(WorkspaceResolvedConfigApprovalEntity::class)
}
