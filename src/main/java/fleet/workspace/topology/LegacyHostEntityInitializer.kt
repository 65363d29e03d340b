package fleet.workspace.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.common.topology.Host
import fleet.common.topology.HostEntity

internal class LegacyHostEntityInitializer(private val host: Host) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    // Create a HostEntity for the requested host unless one with the same host id exists
    if (HostEntity.hostIdAttr entity host.hostId == null) {
      changeScope.new(HostEntity) {
        this[HostEntity.hostIdAttr] = host.hostId
      }
    }
  }
}
