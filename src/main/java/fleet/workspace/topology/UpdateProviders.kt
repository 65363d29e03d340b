/*
 * Keeps the stored provider records of a remote topology endpoint in step with the provider sets
 * that endpoint reports. durableProxy opens a proxy on the route and fetches the endpoint's
 * description. In one change it then ensures the host and endpoint entities exist, and only after
 * that does it collect the provider flow. updateProviders diffs each emitted set against the
 * endpoint's current providers and fetches descriptions only for added ids. It then applies the
 * additions and deletions in a single change.
 */
package fleet.workspace.topology

import fleet.api.topology.ProviderDescription
import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyEndpointApi
import fleet.api.topology.TopologyEndpointApiRemoteApiDescriptorImpl
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.topology.Host
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.providers
import fleet.kernel.change
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import fleet.util.UID
import fleet.util.withoutCausality
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer

private suspend fun updateProviders(
  newProviders: Set<ProviderId>,
  endpoint: TopologyEndpointEntity,
  route: UID,
  endpointProxy: TopologyEndpointApi,
  defaultPart: Int,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  serviceProxy: ServiceProxy,
) {
  if (logger.isInfoEnabled())
    logger.info("Providers list updated for endpoint " + route + ": " + newProviders)

  val currentProviders = endpoint.providers.map { it.providerId }.toSet()
  // For example, if the endpoint holds {a, b} and the new set is {b, c}, deleted is {a} and added
  // is built from {c}.
  val deleted = currentProviders - newProviders
  val added = (newProviders - currentProviders)
    .mapNotNull { pId ->
      withoutCausality {
        // Ids whose description comes back null are left out of added, and being in the new set
        // they are not deleted either.
        endpointProxy.providerDescription(pId)?.let { pId to it }
      }
    }
    .toMap()

  if (logger.isInfoEnabled()) {
    logger.info("Updating providers for endpoint " + route + "\n" +
                "Added Providers: " + pprintJson.encodeToString(
      MapSerializer(ProviderId.serializer(), ProviderDescription.serializer()),
      added,
    ) + "\n" +
                "Deleted Providers: " + pprintJson.encodeToString(
      SetSerializer(ProviderId.serializer()),
      deleted,
    ))
  }

  change {
    applyProviderChanges(deleted, added, endpoint, defaultPart, invocationHandlerFactory, serviceProxy)
  }
}

/**
 * Follows the providers behind the endpoint on [route]: records the endpoint and its host, then
 * applies each reported provider list.
 */
internal suspend fun durableProxy(proxy: ServiceProxy, invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>, route: UID) {
  val endpointProxy = proxy.proxy(TopologyEndpointApiRemoteApiDescriptorImpl, route, InstanceId(TopologyEndpointApiRemoteApiDescriptorImpl.apiFqn))
  val description = fetchEndpointDescription(endpointProxy)
  val endpoint = change {
    LegacyHostEntityInitializer(Host(description.hostId))(this)
    // Reuses an endpoint already recorded for the route, so a second call does not create a
    // duplicate.
    lookupOne(TopologyEndpointEntity::route, route) ?: new(TopologyEndpointEntity::class) {
      this.route = route
      presentableName = description.presentableName
      runningOnHostId = description.hostId
    }
  }
  // Provider sets are applied one at a time, each finishing before the next is collected, for as
  // long as the flow emits.
  providersFlow(endpointProxy).collect { providers ->
    updateProviders(providers, endpoint, route, endpointProxy, PROVIDERS_PART, invocationHandlerFactory, proxy)
  }
}

private const val PROVIDERS_PART = 1
