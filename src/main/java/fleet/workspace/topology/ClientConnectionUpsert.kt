/*
 * Inserts or updates the client connection entity for a route when a socket connects. If no entity
 * matches the route, a new one is created in the change scope; otherwise the existing one takes
 * the new socket id and name.
 */
package fleet.workspace.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.topology.ClientConnectionEntity
import fleet.rpc.server.ActiveConnections
import fleet.util.UID

internal class ClientConnectionUpsert(
  private val route: UID,
  private val change: ChangeScope,
  private val socketId: UID,
  private val update: ActiveConnections.Update,
) : () -> Any {
  override operator fun invoke(): Any {
    val existing = lookupOne(ClientConnectionEntity::route, route)
    return if (existing == null) {
      with(change) {
        // The update must be Connected; the cast throws for any other kind.
        ClientConnectionEntity(route, socketId, (update as ActiveConnections.Update.Connected).presentableName)
      }
    }
    else {
      existing.socketId = socketId
      existing.presentableName = (update as ActiveConnections.Update.Connected).presentableName
      // The insert branch returns the new entity and this branch returns Unit, hence the Any
      // result.
      Unit
    }
  }
}
