/*
 * Serializable health report holding one connection state per service provider entity.
 */
package fleet.workspace.health

import kotlinx.serialization.Serializable

@Serializable
data class HealthInfo(val connections: List<ConnectionState>)
