/*
 * Returns the endpoint proxy's providers() flow of provider-id sets, with no added transformation.
 */
package fleet.workspace.topology

import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyEndpointApi
import kotlinx.coroutines.flow.Flow

internal suspend fun providersFlow(endpointProxy: TopologyEndpointApi): Flow<Set<ProviderId>> =
  endpointProxy.providers()
