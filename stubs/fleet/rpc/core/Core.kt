// Stand-in for the platform's RPC core (fleet.rpc.core): holds only what src/main calls.
package fleet.rpc.core

import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Serialization(val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true }) :
  AbstractCoroutineContextElement(Serialization) {
  companion object Key : CoroutineContext.Key<Serialization>
}

class Blob(val bytes: ByteArray)

@Serializable
data class InstanceId(val id: String)

/** In-process RPC messages: values stay objects (a returned Flow passes through); only the socket writes JSON. */
sealed class RpcMessage {
  /** [descriptor] travels with a client's call so a remote peer can encode it. */
  data class CallRequest(
    val route: UID,
    val service: InstanceId,
    val method: String,
    val args: Array<Any?>,
    val meta: Map<String, JsonElement> = emptyMap(),
    val descriptor: RemoteApiDescriptor<*>? = null,
  ) : RpcMessage()

  data class CallResult(val result: Any?, val meta: Map<String, JsonElement> = emptyMap()) : RpcMessage()

  data class CallFailure(val error: Throwable) : RpcMessage()
}
