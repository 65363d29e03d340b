// Stand-in for the platform's relay types (fleet.rpc.relay): holds only what src/main calls.
package fleet.rpc.relay

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Admits clients that reach a published workspace through the relay (an outside program). */
interface Authorizer {
  val key: String
  val options: JsonElement
  suspend fun authorize(request: Request): Verdict

  class Request(val clientId: String, val fingerprint: Fingerprint, val credentials: JsonElement)

  sealed class Verdict {
    class Denied(val reason: String) : Verdict()

    class Accepted(val awaitRevocation: suspend () -> Revocation) : Verdict()
  }

  class Revocation(val reason: String, val onRevoke: suspend () -> Unit)
}

data class Fingerprint(val value: String)

@Serializable
data class Guest(val readableName: String, val code: String)

data class LobbyAddress(val value: String)
