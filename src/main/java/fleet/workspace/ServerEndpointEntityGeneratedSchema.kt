/*
 * Holds the ServerEndpointEntity attribute ids and, as its EntityFactory, creates entities that
 * read and write through them.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class ServerEndpointEntityGeneratedSchema(

  val endpointAttr: Long,

  val respondAttr: Long,

  ) : EntityFactory {

  override fun create(eid: Int, initialized: Boolean): Entity = ServerEndpointEntityGeneratedImpl(eid, initialized, this)
}
