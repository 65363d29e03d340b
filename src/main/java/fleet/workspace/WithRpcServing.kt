/*
 * Turns an RPC client into a traced handler factory and a caching service proxy built from it. It
 * then runs withRpcServingBlock under a "withRpcServing" span, passing the dispatcher, active
 * connections and body.
 */
package fleet.workspace

import fleet.rpc.client.IRpcClient
import fleet.rpc.client.asHandlerFactory
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.client.proxy.caching
import fleet.rpc.client.proxy.serviceProxy
import fleet.rpc.client.proxy.tracing
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher
import fleet.tracing.spannedScope

import kotlinx.coroutines.CoroutineScope

internal class WithRpcServing(private val body: suspend CoroutineScope.(LocalConnection) -> Unit,
                             private val requestDispatcher: ServerRequestDispatcher,
                             private val connections: ActiveConnections) {
  suspend operator fun CoroutineScope.invoke(rpcClient: IRpcClient) {
    // The traced factory is kept in its own value because withRpcServingBlock receives it
    // alongside the proxy derived from it.
    val invocationHandler: InvocationHandlerFactory<ProxyClosure> = with(rpcClient) { asHandlerFactory() }.tracing()
    invocationHandler.serviceProxy().caching().let { serviceProxy: ServiceProxy ->
      spannedScope("withRpcServing") {
        // with makes serviceProxy the receiver that withRpcServingBlock needs.
        with(serviceProxy) { withRpcServingBlock(invocationHandler, requestDispatcher, connections, body) }
      }
    }
  }
}
