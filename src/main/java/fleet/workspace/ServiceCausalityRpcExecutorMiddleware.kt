/*
 * Orders RPC calls causally through a middleware step. When the coroutine carries a DbSource and
 * the request meta holds a CompressedVectorClock, it awaits that clock and then runs the call. It
 * then stamps a CallResult with the latest client clock.
 */
package fleet.workspace

import fleet.kernel.DbSource
import fleet.kernel.await
import fleet.kernel.rebase.getClientClock
import fleet.rpc.core.RpcMessage
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.util.CompressedVectorClock
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlin.coroutines.coroutineContext

object ServiceCausalityRpcExecutorMiddleware : RpcExecutorMiddleware {
  private val serializer = CompressedVectorClock.serializer().nullable

  override suspend fun execute(request: RpcMessage.CallRequest, execute: suspend (RpcMessage.CallRequest) -> RpcMessage): RpcMessage {
    // Without a DbSource in the context, the request runs untouched and no clock is read.
    val dbSource = coroutineContext[DbSource.ContextElement]?.dbSource ?: return execute(request)
    val cvc = request.meta["CompressedVectorClock"]?.let { av ->
      Json.decodeFromJsonElement<CompressedVectorClock?>(serializer, av)
    } ?: return execute(request)
    // wait until the caller's clock has been observed locally before serving the call
    cvc.await()
    val result = execute(request)
    return when (result) {
      is RpcMessage.CallResult -> {
        // If the latest snapshot has no client clock, the result goes back without clock meta.
        val clientClock = dbSource.latest.getClientClock() ?: return result
        // The map addition replaces any existing "CompressedVectorClock" entry rather than adding
        // a second one.
        result.copy(meta = result.meta + ("CompressedVectorClock" to Json.encodeToJsonElement(serializer, clientClock.compressed())))
      }
      else -> result
    }
  }
}
