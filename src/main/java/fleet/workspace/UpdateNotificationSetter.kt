/*
 * Initializer that sets up an update entity as a shared notification and links it to the
 * WorkspaceConfigUpdateEntity it announces. ApplyResolvedConfig creates the two entities together,
 * the proposal first.
 */
package fleet.workspace

import fleet.common.notifications.initSharedNotification
import fleet.common.plugins.WorkspaceConfigUpdateEntity
import fleet.common.plugins.WorkspaceResolvedPluginsConfigUpdateEntity

internal class UpdateNotificationSetter(private val updateEntity: WorkspaceConfigUpdateEntity)
    : (WorkspaceResolvedPluginsConfigUpdateEntity) -> Unit {
    override fun invoke(entity: WorkspaceResolvedPluginsConfigUpdateEntity) {
        entity.initSharedNotification()
        entity.update = updateEntity
    }
}
