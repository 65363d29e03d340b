/*
 * Backs an FsdErrorReportingService entity with attribute storage. Each property reads and writes
 * its value through RTget and RTset on the matching attribute of the supplied schema, cast to the
 * declared type. fetchNotifications does no work locally. It passes the kernel from the current
 * coroutine context and the API descriptor to resolve, then calls fetchNotifications on the
 * result.
 */
package fleet.workspace.notifications

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.kernel
import fleet.util.UID

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.flow.Flow

@Suppress("EXPOSED_SUPER_INTERFACE")
internal class FsdErrorReportingServiceGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: FsdErrorReportingServiceGeneratedSchema,
) : BaseEntity(eid, FsdErrorReportingService::class, initialized), FsdErrorReportingService {

  override var uid: UID
    get() = RTget(entitySchema.uidAttr) as UID
    set(v) = RTset(entitySchema.uidAttr, v)

  override var api: String
    get() = RTget(entitySchema.apiAttr) as String
    set(v) = RTset(entitySchema.apiAttr, v)

  override var provider: ServiceProviderEntity
    get() = RTget(entitySchema.providerAttr) as ServiceProviderEntity
    set(v) = RTset(entitySchema.providerAttr, v)

  /**
   * This is the only nullable attribute; the other getters use non-null casts, which throw if
   * their value is missing.
   */
  override var sourceOfTruth: ServiceEntity2?
    get() = RTget(entitySchema.sourceOfTruthAttr) as ServiceEntity2?
    set(v) = RTset(entitySchema.sourceOfTruthAttr, v)

  override suspend fun fetchNotifications(lastSeen: ErrorNotificationTimestamp?): Flow<ErrorNotification> =
    this@FsdErrorReportingServiceGeneratedImpl.resolve(coroutineContext.kernel, FsdErrorReportingApiRemoteApiDescriptorImpl).fetchNotifications(lastSeen)
}
