/*
 * Holds the four attribute ids found at registration and makes this service's entity objects from
 * an entity id.
 */
package fleet.workspace.notifications

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class FsdErrorReportingServiceGeneratedSchema(
  val uidAttr: Long,
  val apiAttr: Long,
  val providerAttr: Long,
  val sourceOfTruthAttr: Long,
) : EntityFactory {
  /**
   * Each call makes a new object that shares this schema.
   */
  override fun create(eid: Int, initialized: Boolean): Entity = FsdErrorReportingServiceGeneratedImpl(eid, initialized, this)
}
