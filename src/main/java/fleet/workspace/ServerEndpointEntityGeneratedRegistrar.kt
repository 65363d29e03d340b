/*
 * Registers the ServerEndpointEntity schema with a SchemaBuilder and returns the factory for its
 * entities. registerSchema records both supertypes and links each property to an attribute that
 * already exists. It then declares the endpoint and respond attributes under their qualified
 * names. Last, it looks both up again to build ServerEndpointEntityGeneratedSchema from their ids.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object ServerEndpointEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, com.jetbrains.rhizomedb.LegacyEntity::class)
    RTsuperclass(this, fleet.workspace.ServerEndpointEntity::class)
    // The property is added only to an attribute that is already present; a null lookup skips this
    // step.
    RTfindAttribute(this, ServerEndpointEntity::endpoint).also {
      if (it != null) RTaddPropertyToAttribute(this, it, ServerEndpointEntity::endpoint)
    }
    RTfindAttribute(this, ServerEndpointEntity::respond).also {
      if (it != null) RTaddPropertyToAttribute(this, it, ServerEndpointEntity::respond)
    }
    RTdeclareAttribute(this, ServerEndpointEntity::endpoint, "fleet.workspace.ServerEndpointEntity/endpoint", com.jetbrains.rhizomedb.impl.RTSchemaConstructor(false, false, false, true, false, false, true, false))
    RTdeclareAttribute(this, ServerEndpointEntity::respond, "fleet.workspace.ServerEndpointEntity/respond", com.jetbrains.rhizomedb.impl.RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // These lookups run after the declarations and use !!, so a missing attribute throws
    // NullPointerException instead of yielding a schema.
    return ServerEndpointEntityGeneratedSchema(
      endpointAttr = RTfindAttribute(this, ServerEndpointEntity::endpoint)!!.toLong(),
      respondAttr = RTfindAttribute(this, ServerEndpointEntity::respond)!!.toLong(),
    )
  }
}
