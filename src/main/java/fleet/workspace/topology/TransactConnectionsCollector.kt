/*
 * Mirrors RPC connection updates into the database, running one change transaction per Connected
 * or Disconnected update from a client or provider endpoint. Entities are matched by socket id.
 * Client connects go through ClientConnectionUpsert, and client disconnects only clear the socket
 * id, so the entity stays. Provider connects create an entity and provider disconnects delete it.
 */
package fleet.workspace.topology

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.topology.ClientConnectionEntity
import fleet.common.topology.ProviderConnectionEntity
import fleet.common.topology.SocketId
import fleet.kernel.change
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.EndpointKind
import fleet.tracing.span
import kotlinx.coroutines.flow.FlowCollector

object TransactConnectionsCollector : FlowCollector<ActiveConnections.Update> {
  override suspend fun emit(update: ActiveConnections.Update) {
    when (update) {
      is ActiveConnections.Update.Connected -> {
        when (update.kind) {
          EndpointKind.Client -> {
            change {
              val route = update.route
              val socketId = SocketId(update.socketId)
              span("client connnection entity", { set("route", route.toString()) }) {
                // The upsert is built with the change scope as receiver and invoked at once.
                ClientConnectionUpsert(route, this, socketId, update)()
              }
            }
          }
          EndpointKind.Provider -> {
            logger.info { "Transacting ProviderConnectionEntity for $update" }
            change {
              span("connection entity", { set("route", update.route.toString()) }) {
                // No existing entity is looked up first, so each provider connect creates a new
                // entity.
                ProviderConnectionEntity(route = update.route, socketId = SocketId(update.socketId))
              }
            }
          }
          else -> {}
        }
      }
      is ActiveConnections.Update.Disconnected -> {
        when (update.kind) {
          EndpointKind.Client -> {
            change {
              // If no entity has this socket id, nothing changes.
              lookupOne(ClientConnectionEntity::socketId, SocketId(update.socketId))?.let {
                it.socketId = null
              }
            }
          }
          EndpointKind.Provider -> {
            logger.info { "Retracting ProviderConnectionEntity for $update" }
            change {
              lookupOne(ProviderConnectionEntity::socketId, SocketId(update.socketId))?.let {
                // The whole entity is removed, unlike the client branch.
                it.delete()
              }
            }
          }
          else -> {}
        }
      }
      else -> {} // NO-OP
    }
  }
}
