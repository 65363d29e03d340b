package fleet.workspace

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher

/**
 * The server's own end of RPC: the dispatcher that serves routes, the connections it tracks, and
 * the proxies through which this process calls services.
 */
class LocalConnection(
  val requestDispatcher: ServerRequestDispatcher,
  val serviceProxy: ServiceProxy,
  val activeConnections: ActiveConnections,
  val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
)
