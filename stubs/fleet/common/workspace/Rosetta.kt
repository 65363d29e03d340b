// Stand-in for the platform's Rosetta emulation reports (fleet.common.workspace): holds only what src/main calls.
package fleet.common.workspace

import com.jetbrains.rhizomedb.SharedEntity
import fleet.api.HostId
import fleet.common.topology.ServiceEntity
import fleet.common.topology.localImplementation
import fleet.rpc.RemoteApi

interface RosettaApi : RemoteApi<Unit> {
  suspend fun isUnderRosetta(): Boolean
}

/** A backend's report of whether its process runs under x86 emulation on ARM macOS. */
interface RosettaService : ServiceEntity<RosettaApi>, RosettaApi {
  override suspend fun isUnderRosetta(): Boolean = localImplementation<RosettaApi>().isUnderRosetta()
}

/** A process found running under emulation. */
interface RosettaEmulationEntity : SharedEntity {
  var hostId: HostId
  var presentableName: String
}
