/*
 * Serializable snapshot of one service provider's name, route, connection flag and offered APIs.
 */
package fleet.workspace.health

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionState(val name : String , val route : UID, val connected : Boolean, val apis : Set<String>)
