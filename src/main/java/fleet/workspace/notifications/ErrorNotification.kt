package fleet.workspace.notifications

import kotlinx.serialization.Serializable

/**
 * One error the file-system daemon reported; [id] identifies it across repeated deliveries.
 */
@Serializable
internal data class ErrorNotification(val ts: ErrorNotificationTimestamp, val id: String, val errorCode: String)
