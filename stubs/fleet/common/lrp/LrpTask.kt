// Stand-in for the platform's long-running processes (fleet.common.lrp): holds only what src/main calls.
package fleet.common.lrp

import fleet.api.HostId
import com.jetbrains.rhizomedb.Ident
import fleet.api.lrp.LrpApi
import fleet.api.lrp.LrpApiRemoteApiDescriptorImpl
import fleet.api.lrp.LrpTaskStatus
import fleet.api.lrp.Stdio
import fleet.common.topology.HostServiceEntity
import fleet.common.topology.ServiceEntity
import fleet.kernel.kernel
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.coroutineContext

/** A process the file-system daemon of [hostId] runs under [id]. */
data class LrpTask(val hostId: HostId, val id: String)

/** A host's runner of long-running processes, as its file-system daemon registers it; calls go to the provider's implementation. */
@Ident("fleet.api.lrp.LrpApi")
interface LrpService : ServiceEntity<LrpApi>, LrpApi, HostServiceEntity {
  override suspend fun processStatuses(id: String): Flow<LrpTaskStatus>? = resolve(coroutineContext.kernel, LrpApiRemoteApiDescriptorImpl).processStatuses(id)
  override suspend fun terminate(id: String) = resolve(coroutineContext.kernel, LrpApiRemoteApiDescriptorImpl).terminate(id)
  override suspend fun attachIo(id: String, stdio: Stdio) = resolve(coroutineContext.kernel, LrpApiRemoteApiDescriptorImpl).attachIo(id, stdio)
}
