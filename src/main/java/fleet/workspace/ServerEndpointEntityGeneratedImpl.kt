/*
 * Backs ServerEndpointEntity for one entity id. Each property read or write goes through RTget or
 * RTset with the attribute id kept in the schema passed in, so the entity stores no property
 * values itself.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class ServerEndpointEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,

  entitySchema: ServerEndpointEntityGeneratedSchema,
) : BaseEntity(eid, ServerEndpointEntity::class, initialized), ServerEndpointEntity {

  override var endpoint: String
    get() = RTget(this, entitySchema.endpointAttr)
    set(value) = RTset(this, entitySchema.endpointAttr, value)

  override var respond: () -> ServerEndpoint
    get() = RTget(this, entitySchema.respondAttr)
    set(value) = RTset(this, entitySchema.respondAttr, value)

  val entitySchema: ServerEndpointEntityGeneratedSchema

  init {
    this.entitySchema = entitySchema
  }
}
