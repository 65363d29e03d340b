/*
 * Runs a suspending body with a service proxy and RPC invocation handler installed in the
 * coroutine context. The body also gets a LocalConnection built from the same dispatcher, proxy,
 * connections and handler. The public extension only reorders arguments, taking the proxy as
 * receiver.
 */
package fleet.workspace

import fleet.common.topology.impl.setupRpcContext
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.client.proxy.asContextElement
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

private suspend fun runWithServiceContext(
  serviceProxy: ServiceProxy,
  invocationHandler: InvocationHandlerFactory<ProxyClosure>,
  body: suspend CoroutineScope.(connection: LocalConnection) -> Unit,
  requestDispatcher: ServerRequestDispatcher,
  connections: ActiveConnections,
) {
  // The proxy element is added first, so the RPC context set up below runs with it present.
  withContext(serviceProxy.asContextElement()) {
    // Nested in withContext, so the handler context applies only while body runs, and the call
    // returns once body completes.
    setupRpcContext(invocationHandler) {
      // LocalConnection gets the same proxy and handler that the context carries.
      body(LocalConnection(requestDispatcher, serviceProxy, connections, invocationHandler))
    }
  }
}

/**
 * Serves [body] with this proxy and [invocationHandler] installed in the coroutine context.
 */
internal suspend fun ServiceProxy.withRpcServingBlock(invocationHandler: InvocationHandlerFactory<ProxyClosure>,
                                                      requestDispatcher: ServerRequestDispatcher,
                                                      connections: ActiveConnections,
                                                      body: suspend CoroutineScope.(connection: LocalConnection) -> Unit) =
  runWithServiceContext(this, invocationHandler, body, requestDispatcher, connections)
