// Stand-in for the platform's long-running processes (fleet.common.lrp): holds only what src/main calls.
package fleet.common.lrp

import fleet.api.HostId
import fleet.api.lrp.LrpApi
import fleet.api.lrp.LrpTaskStatus
import fleet.api.lrp.Stdio
import fleet.common.topology.HostServiceEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.localImplementation
import kotlinx.coroutines.flow.Flow

/** A process the file-system daemon of [hostId] runs under [id]. */
data class LrpTask(val hostId: HostId, val id: String)

/** A host's runner of long-running processes, as its file-system daemon registers it; calls go to the provider's implementation. */
interface LrpService : ServiceEntity<LrpApi>, LrpApi, HostServiceEntity {
  override suspend fun processStatuses(id: String): Flow<LrpTaskStatus>? = localImplementation<LrpApi>().processStatuses(id)
  override suspend fun terminate(id: String) = localImplementation<LrpApi>().terminate(id)
  override suspend fun attachIo(id: String, stdio: Stdio) = localImplementation<LrpApi>().attachIo(id, stdio)
}
