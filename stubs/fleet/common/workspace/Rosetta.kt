// Stand-in for the platform's Rosetta emulation reports (fleet.common.workspace): holds only what src/main calls.
package fleet.common.workspace

import com.jetbrains.rhizomedb.Ident
import com.jetbrains.rhizomedb.SharedEntity
import fleet.api.HostId
import fleet.common.topology.ServiceEntity
import fleet.kernel.kernel
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.descriptor
import fleet.rpc.remote
import fleet.rpc.signature
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.coroutineContext

interface RosettaApi : RemoteApi<Unit> {
  suspend fun isUnderRosetta(): Boolean
}

object RosettaApiRemoteApiDescriptorImpl : RemoteApiDescriptor<RosettaApi> by descriptor(
  "fleet.common.workspace.RosettaApi",
  { p -> object : RosettaApi { override suspend fun isUnderRosetta() = p.remote("isUnderRosetta") as Boolean } },
  listOf(signature("isUnderRosetta", RemoteKind.Data(Boolean.serializer()))),
  { impl, _, _ -> impl.isUnderRosetta() },
)

/** A backend's report of whether its process runs under x86 emulation on ARM macOS. */
@Ident("fleet.common.workspace.RosettaApi")
interface RosettaService : ServiceEntity<RosettaApi>, RosettaApi {
  override suspend fun isUnderRosetta(): Boolean = resolve(coroutineContext.kernel, RosettaApiRemoteApiDescriptorImpl).isUnderRosetta()
}

/** A process found running under emulation. */
interface RosettaEmulationEntity : SharedEntity {
  var hostId: HostId
  var presentableName: String
}
