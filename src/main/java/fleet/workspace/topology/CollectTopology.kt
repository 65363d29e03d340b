package fleet.workspace.topology

import com.jetbrains.rhizomedb.lookupOne
import fleet.common.topology.ProviderConnectionEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.providers
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.server.ActiveConnections
import fleet.util.UID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import fleet.workspace.onDispose
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * How long the entities of a disconnected provider wait for it to reconnect.
 */
internal var providerReconnectTimeout: Duration = 10.seconds

/**
 * Keeps the topology entities in step with the RPC connections: each connection becomes an entity,
 * and the providers behind each provider connection are discovered and tracked.
 */
suspend fun ActiveConnections.collectTopology(invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>, serviceProxy: ServiceProxy) =
  coroutineScope {
    // Connection updates are collected in their own child coroutine, so this call returns only
    // when the whole scope ends.
    launch { updates.collect(TransactConnectionsCollector) }
    // Pending removal jobs keyed by endpoint route, shared by every provider connection in this
    // scope.
    val timeoutJobs = ConcurrentHashMap<UID, Job>()
    each<ProviderConnectionEntity>().launchOnEach { connection ->
      try {
        handleConnection(timeoutJobs, this@coroutineScope, serviceProxy, invocationHandlerFactory, connection)
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so that a handler stopped because its entity went away is not
        // logged as a failed provider.
        throw e
      }
      catch (e: Throwable) {
        // One failing provider (e.g. a provider id already taken) must not stop the topology of the others:
        // its connection is kept until it goes away, then disposed of as usual.
        logger.error(e) { "Provider connection ${connection.route} failed" }
        // The removal timer runs in the outer scope, so it outlives this connection's coroutine,
        // which ends with the entity.
        connection.onDispose(disposeTimeoutJobs(timeoutJobs, connection.route, this@coroutineScope))
        // Holds the failed connection's coroutine open until it is cancelled.
        awaitCancellation()
      }
    }
  }

/**
 * What to do when a provider connection goes away: unless the provider reconnects within the
 * timeout, its endpoint and providers are removed.
 */
internal fun disposeTimeoutJobs(timeoutJobs: ConcurrentHashMap<UID, Job>, route: UID, scope: CoroutineScope): () -> Unit = {
  timeoutJobs[route] = scope.launch {
    // If this job is cancelled during the delay, nothing is removed.
    delay(providerReconnectTimeout)
    logger.info { "Endpoint $route did not reconnect in $providerReconnectTimeout, removing it" }
    change {
      // With no endpoint for the route nothing is deleted. Its providers go before the endpoint
      // itself.
      lookupOne(TopologyEndpointEntity::route, route)?.let { endpoint ->
        endpoint.providers.forEach { it.delete() }
        endpoint.delete()
      }
    }
    // Two-argument remove drops the entry only if it is still this job, so a newer job stored
    // under the same route stays.
    timeoutJobs.remove(route, coroutineContext.job)
  }
}
