// Stand-in for the platform's connection and host entities (fleet.common.topology): holds only what src/main calls.
package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique
import fleet.api.HostId
import fleet.util.UID

typealias SocketId = UID

/** A provider process connected over RPC. */
interface ProviderConnectionEntity : LegacyEntity {
  var route: UID
  @Unique var socketId: SocketId
}

context(ChangeScope)
fun ProviderConnectionEntity(route: UID, socketId: SocketId): ProviderConnectionEntity =
  new(ProviderConnectionEntity::class) {
    this.route = route
    this.socketId = socketId
  }

/** A client connected over RPC; kept with a null [socketId] while it is away. */
interface ClientConnectionEntity : LegacyEntity {
  @Unique var route: UID
  @Unique var socketId: SocketId?
  var presentableName: String?
}

context(ChangeScope)
fun ClientConnectionEntity(route: UID, socketId: SocketId?, presentableName: String?): ClientConnectionEntity =
  new(ClientConnectionEntity::class) {
    this.route = route
    this.socketId = socketId
    this.presentableName = presentableName
  }

interface HostEntity : Entity {
  companion object : EntityType<HostEntity>(HostEntity::class) {
    val hostIdAttr = attribute<HostId>("hostId")
    val labelAttr = attribute<String>("label")
  }
}

data class Host(val hostId: HostId)
