/*
 * Handles a newly arrived provider connection inside a "connection" tracing span. It first cancels
 * any pending timeout job stored for the connection's route and waits for it to finish. It then
 * passes the result of disposeTimeoutJobs to the connection's onDispose, and finally runs
 * durableProxy for that route inside durable.
 */
package fleet.workspace.topology

import fleet.common.topology.ProviderConnectionEntity
import fleet.rpc.client.durable
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.tracing.spannedScope
import fleet.util.UID
import fleet.workspace.onDispose
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun handleConnection(
  timeoutJobs: ConcurrentHashMap<UID, Job>,
  scope: CoroutineScope,
  proxy: ServiceProxy,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  connection: ProviderConnectionEntity,
): Unit =
  spannedScope("connection", connectionRouteSpan(connection.route)) {
    logger.info { "Got new connection for external route ${connection.route}" }
    // Removing the job before cancelling means no other caller can still find this job for the
    // route, and cancelAndJoin waits for it to stop before the proxy starts.
    val timeout = timeoutJobs.remove(connection.route)
    timeout?.cancelAndJoin()
    connection.onDispose(
      disposeTimeoutJobs(timeoutJobs, connection.route, scope))
    durable {
      durableProxy(proxy, invocationHandlerFactory, connection.route)
    }
  }
