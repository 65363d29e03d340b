/*
 * Creates a WorkspacePublicKey entity in a change scope, storing the key pair's public half. It
 * links the entity to the given workspace and assigns the workspace database storage key. The
 * internal extension builds the function object and applies it to its receiver scope.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.WorkspaceEntity
import fleet.common.WorkspacePublicKey
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.rpc.relay.jwt.KeyPair

private class WorkspaceKeyEntityBuilder(
  private val keyPair: KeyPair,
  private val workspaceEntity: WorkspaceEntity,
) : (ChangeScope) -> WorkspacePublicKey {
  override fun invoke(scope: ChangeScope): WorkspacePublicKey = with(scope) {
    WorkspacePublicKey.new {
      // Only the public half of the key pair is written to the entity.
      it[publicKeyAttr] = keyPair.public
      it[workspaceAttr] = workspaceEntity
      it[Durable.storageKeyAttr] = workspaceDbStorageKey
    }
  }
}

internal fun ChangeScope.initWorkspaceKeysPart(keyPair: KeyPair, workspaceEntity: WorkspaceEntity): WorkspacePublicKey =
  WorkspaceKeyEntityBuilder(keyPair, workspaceEntity)(this)
