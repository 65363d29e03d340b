/*
 * Turns the live set of service providers into a stream of put and remove updates. Each provider
 * is described by its host, name, optional serving host, route, metadata and services keyed by API
 * name.
 */
package fleet.workspace.topology

import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiInstanceDescription
import fleet.api.topology.Provider
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyUpdate
import fleet.common.topology.ServiceProvider2
import fleet.common.topology.fullPresentableName
import fleet.common.topology.services
import fleet.common.topology.servingHostKey
import fleet.kernel.rete.each
import fleet.kernel.rete.map
import fleet.kernel.rete.tokensFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class TopologyApiImpl : TopologyApi {

  override suspend fun subscribe(): Flow<TopologyUpdate> {
    return each(ServiceProvider2).map {
      // The provider id is paired with its description here, so a removal token still carries the
      // id it needs.
      it.providerId to providerDescription(it)
    }.tokensFlow().map { token ->
      val (id, provider) = token.value
      // Added tokens become a Put with the full description; retracted ones become a Remove keyed
      // only by provider id.
      if (token.added) TopologyUpdate.Put(id, provider) else TopologyUpdate.Remove(id)
    }
  }

}

private fun providerDescription(provider: ServiceProvider2): Provider =
  Provider(
    provider.endpoint.runningOnHostId,
    provider.fullPresentableName,
    provider.meta?.get(servingHostKey.key)?.let {
        // Missing metadata or a missing key gives null; a present value is decoded with the key's
        // own serializer.
        Json.decodeFromJsonElement(servingHostKey.valueSerializer, it)
    },
    provider.endpoint.route,
    provider.meta,
    servicesMap(provider)
  )

/**
 * associate keeps the last service for a repeated API name, so duplicates collapse to one entry.
 */
private fun servicesMap(provider: ServiceProvider2): Map<ApiFqn, ApiInstanceDescription> =
  provider.services.associate { service -> service.apiFqn to ApiInstanceDescription(service.serviceId, service.metaJson) }
