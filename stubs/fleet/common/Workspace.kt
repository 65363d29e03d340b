// Stand-in for the platform's workspace entity (fleet.common): holds only what src/main calls.
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DurableEntity
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.SharedEntity
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ScanApi
import fleet.api.WorkspaceId
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.plugins.ContributionScope
import fleet.rpc.relay.jwt.PublicKey
import fleet.util.UID

/** The workspace this server serves; one per workspace database. */
interface WorkspaceEntity : DurableEntity {
  var name: String
  var workspaceId: WorkspaceId
  var hostId: HostId
  var lobbyAddress: String
  /** Where the server listens, once it does. */
  var host: String?
  var port: Int?
}

/**
 * Creates the workspace entity, or updates the existing one, together with the services this process
 * provides on the workspace host: documents, command execution and file scanning.
 */
fun initWorkspaceEntity(scope: ContributionScope, name: String, workspaceId: WorkspaceId, workspaceHostId: HostId, lobbyAddress: String): WorkspaceEntity =
  with(scope) {
    if (byEntityType(DocumentService::class).isEmpty()) newLocalServices()
    (byEntityType(WorkspaceEntity::class).singleOrNull() ?: new(WorkspaceEntity::class) {}).also {
      it.name = name
      it.workspaceId = workspaceId
      it.hostId = workspaceHostId
      it.lobbyAddress = lobbyAddress
    }
  }

private fun ChangeScope.newLocalServices() {
  val local = new(ServiceProviderEntity::class) {
    presentableName = "workspace"
    route = UID.random()
  }
  new(DocumentService::class) { api = DocumentService::class.java.name; provider = local }
  new(ExecService::class) { api = ExecService::class.java.name; provider = local; os = Os.local() }
  new(ScanApiService::class) { api = ScanApi::class.java.name; provider = local }
}

fun currentWorkspaceOrDie(): WorkspaceEntity =
  byEntityType(WorkspaceEntity::class).singleOrNull() ?: error("there is no workspace entity")

interface WorkspacePublicKey : Entity {
  val publicKey: PublicKey

  companion object : EntityType<WorkspacePublicKey>(WorkspacePublicKey::class) {
    val publicKeyAttr = attribute<PublicKey>("publicKey")
    val workspaceAttr = attribute<WorkspaceEntity>("workspace")
  }
}

fun WorkspaceEntity.getPublicKey(): PublicKey? = entity(WorkspacePublicKey.workspaceAttr, this)?.publicKey

/** Data the workspace is published to a relay lobby with. */
interface WorkspacePublishingDataEntity : SharedEntity
