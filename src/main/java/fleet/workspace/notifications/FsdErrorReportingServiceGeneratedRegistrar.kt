/*
 * Builds the database schema of FsdErrorReportingService: it declares the entity's supertypes,
 * then finds the ids of the four service attributes and passes them to the schema object, which
 * becomes the factory for this entity type.
 */
package fleet.workspace.notifications

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.common.topology.ServiceEntity

internal object FsdErrorReportingServiceGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, ServiceEntity::class)
    // The supertypes are registered before the attributes are looked up, which is the order this
    // method follows.
    RTsuperclass(this, FsdErrorReportingService::class)
    // No attribute of its own: all four are the service entity's, found (or made) by property.
    return FsdErrorReportingServiceGeneratedSchema(
      uidAttr = RTfindAttribute(this, FsdErrorReportingService::uid)!!.toLong(),
      apiAttr = RTfindAttribute(this, FsdErrorReportingService::api)!!.toLong(),
      providerAttr = RTfindAttribute(this, FsdErrorReportingService::provider)!!.toLong(),
      sourceOfTruthAttr = RTfindAttribute(this, FsdErrorReportingService::sourceOfTruth)!!.toLong(),
    )
  }
}
