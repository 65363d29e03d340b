// Stand-in for the platform's RPC client (fleet.rpc.client): holds only what src/main calls.
package fleet.rpc.client

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.core.RpcMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import java.io.IOException

interface IRpcClient {
  /** The call's result; a failure is thrown. */
  suspend fun call(request: RpcMessage.CallRequest): Any?
}

/** Sees (and may change) every request of a client before it is sent. */
interface RequestInterceptor {
  suspend fun intercept(req: RpcMessage.CallRequest, proceed: suspend (RpcMessage.CallRequest) -> RpcMessage): RpcMessage
}

/** A call failed because the connection to its peer was lost (the peer may reconnect). */
class RpcConnectionLost(message: String) : IOException(message)

/** Runs [body], and again after a pause each time it fails because a connection was lost. */
suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T {
  while (true) {
    try {
      return coroutineScope { body() }
    }
    catch (e: RpcConnectionLost) {
      delay(100)
    }
  }
}

/** Proxy closures whose calls go through this client. */
@Suppress("UNCHECKED_CAST")
fun IRpcClient.asHandlerFactory(): InvocationHandlerFactory<ProxyClosure> =
  InvocationHandlerFactory { route, service, descriptor ->
    // a suspend lambda is, on the JVM, a function taking the continuation last: the closure's shape
    val closure: suspend (String, Array<Any?>) -> Any? = { method, args ->
      call(RpcMessage.CallRequest(route, service, method, args, descriptor = descriptor))
    }
    closure as ProxyClosure
  }
