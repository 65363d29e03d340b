/*
 * Declares a single remote call returning a flow of error notifications, given an optional
 * last-seen timestamp.
 */
package fleet.workspace.notifications

import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

import kotlinx.coroutines.flow.Flow

@Rpc
internal interface FsdErrorReportingApi: RemoteApi<Unit> {
  suspend fun fetchNotifications(lastSeen: ErrorNotificationTimestamp?): Flow<ErrorNotification>
}
