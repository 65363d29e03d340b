/*
 * Wraps one integer timestamp in a serializable value that can travel as RPC data.
 */
package fleet.workspace.notifications

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorNotificationTimestamp(val ts: Int)
