package fleet.workspace

import com.jetbrains.rhizomedb.entity
import fleet.common.WorkspacePublicKey
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.currentWorkspaceOrDie
import fleet.kernel.rete.each
import fleet.kernel.waitForNotNull
import fleet.kernel.rete.launchOnEach
import fleet.rpc.relay.LobbyAddress
import fleet.rpc.relay.publishOnRelay
import fleet.rpc.relay.jwt.KeyPair
import fleet.rpc.server.RequestDispatcher
import fleet.workspace.auth.WaitingListAuthorizer
import fleet.workspace.auth.WorkspacePrivateKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [block] while the workspace is offered, for each publishing request, to the relay lobby of
 * the workspace, with guests admitted through the waiting list; the offer lasts as long as the
 * request exists.
 */
internal suspend fun withWorkspacePublishing(requestDispatcher: RequestDispatcher, descriptor: String, block: suspend CoroutineScope.() -> Unit) =
  coroutineScope {
    // Launched so that block starts at once. As a child, publishing would keep this scope open,
    // hence the cancel below.
    val publishing = launch {
      // Each publishing entity gets its own coroutine, which lasts as long as the entity does.
      each<WorkspacePublishingDataEntity>().launchOnEach { entity ->
        val workspace = currentWorkspaceOrDie()
        // the keys are made when the workspace entity is first observed
        val keyPair = waitForNotNull {
          // Null while either key half is missing, so waitForNotNull keeps waiting until both
          // exist.
          val public = entity(WorkspacePublicKey.workspaceAttr, workspace) ?: return@waitForNotNull null
          entity(WorkspacePrivateKey.workspaceAttr, workspace)?.let { KeyPair(public.publicKey, it.privateKey) }
        }
        val data = PublishingData(entity.uid, LobbyAddress(workspace.lobbyAddress), listOf(WaitingListAuthorizer), keyPair, entity)
        publishOnRelay(requestDispatcher, descriptor, data.published, data.lobbyAddress, data.authorizers, data.keyPair)
      }
    }
    try {
      block()
    }
    finally {
      // In finally, so publishing also stops when block fails or is cancelled. coroutineScope then
      // waits for it to end.
      publishing.cancel()
    }
  }
