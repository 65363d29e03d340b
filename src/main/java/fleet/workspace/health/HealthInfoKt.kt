/*
 * Builds workspace metadata from the current workspace's key, and a health report from topology
 * service provider entities.
 */
@file:JvmName("HealthInfoKt")

package fleet.workspace.health

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.currentWorkspaceOrDie
import fleet.common.getPublicKey
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.apis
import fleet.common.topology.connected
import fleet.rpc.relay.jwt.jwk

fun workspaceInfo(): WorkspaceMetadata? {
  // Returns null when there is no public key, JWK or thumbprint.
  return currentWorkspaceOrDie()
    .getPublicKey()
    ?.jwk()
    ?.thumbprint
    ?.let {
      WorkspaceMetadata(thumbprint = it.value)
    }
}

fun healthInfo(): HealthInfo {
  return HealthInfo(
    byEntityType(ServiceProviderEntity::class).map {
      ConnectionState(it.presentableName, it.route, it.connected, it.apis)
    }
  )
}
