// Stand-in for the platform's relay publishing (fleet.rpc.relay): the relay is another program, so nothing is offered; the call only lasts until it is cancelled.
package fleet.rpc.relay

import fleet.rpc.relay.jwt.KeyPair
import fleet.rpc.server.RequestDispatcher
import fleet.util.UID
import kotlinx.coroutines.awaitCancellation

suspend fun publishOnRelay(
  requestDispatcher: RequestDispatcher,
  descriptor: String,
  published: UID,
  lobbyAddress: LobbyAddress,
  authorizers: List<Authorizer>,
  keyPair: KeyPair,
): Nothing = awaitCancellation()
