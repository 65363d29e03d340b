/*
 * Applies a provider diff to the database within a ChangeScope. Deletions run first. Then each
 * added provider gets a host found by host id or created in the default part, a new provider on
 * the endpoint, and one ServiceEntity2 per capability. Each service is backed by an
 * ImplementationContainer holding a proxy implementation.
 */
package fleet.workspace.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.topology.ProviderDescription
import fleet.api.topology.ProviderId
import fleet.common.topology.HostEntity
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.impl.newServiceProvider
import fleet.common.topology.providerById
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.serialization.json.JsonObject

// Removes deleted providers and registers added ones together with their hosts and services
context (ChangeScope)
internal fun applyProviderChanges(
  deletedProviders: Set<ProviderId>,
  addedProviders: Map<ProviderId, ProviderDescription>,
  endpoint: TopologyEndpointEntity,
  defaultPart: Int,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  serviceProxy: ServiceProxy,
) {
  // Ids with no matching provider are skipped by the null-safe call.
  for (deleted in deletedProviders) {
    providerById(deleted)?.delete()
  }
  for ((providerId, provider) in addedProviders) {
    val servingHostId = provider.servingHostId
    // An existing host with this hostIdAttr is reused, and a new one is created only when none
    // exists. A provider with no servingHostId gets no host.
    val servingHost = servingHostId?.let { servingHostId ->
      withDefaultPart(defaultPart) {
        HostEntity.hostIdAttr.entity(servingHostId) ?: HostEntity.new {
          it[HostEntity.labelAttr] = "${provider.presentableName} host"
          it[HostEntity.hostIdAttr] = servingHostId
        }
      }
    }
    val processName = provider.presentableName ?: "unnamed"
    val topologyProvider = providerById(providerId)
    // A provider that already has this id makes error throw IllegalStateException, so the
    // remaining added providers are not processed.
    topologyProvider?.let {
      error("Non-unique providerId $providerId: ${topologyProvider.providerPresentableName} on ${topologyProvider.endpoint.presentableName} vs $processName on ${endpoint.presentableName}")
    }
    val newProvider = endpoint.newServiceProvider(
      name = processName,
      id = providerId,
      servingHostId = servingHostId,
      meta = provider.meta,
    )
    for ((apiFqn, api) in provider.capabilities) {
      // Each service is created in the same part as its provider; a capability without meta gets
      // an empty JsonObject.
      val service = withPartOf(newProvider) {
        ServiceEntity2(api.instanceId, apiFqn, api.meta ?: JsonObject(emptyMap()), newProvider)
      }
      new(ImplementationContainer::class) {
        this.service = service
        // Every implementation reuses the one factory and proxy passed in, so calls go through the
        // same proxy.
        impl = Implementation.Proxy(invocationHandlerFactory, serviceProxy)
      }
    }
  }
}
