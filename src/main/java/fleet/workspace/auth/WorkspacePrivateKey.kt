package fleet.workspace.auth

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.WorkspaceEntity
import fleet.rpc.relay.jwt.PrivateKey

/**
 * The private half of the workspace key pair, kept with the workspace database.
 */
interface WorkspacePrivateKey : Entity {
  val privateKey: PrivateKey

  companion object : EntityType<WorkspacePrivateKey>(WorkspacePrivateKey::class) {
    val privateKeyAttr = attribute<PrivateKey>("privateKey")
    /**
     * Links the key to its workspace; withWorkspacePublishing finds the private half by this
     * attribute.
     */
    val workspaceAttr = attribute<WorkspaceEntity>("workspace")
  }
}
