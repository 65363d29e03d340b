/*
 * Asks the remote topology endpoint for its description, suspending until the reply arrives.
 */
package fleet.workspace.topology

import fleet.api.topology.EndpointDescription
import fleet.api.topology.TopologyEndpointApi

internal suspend fun fetchEndpointDescription(endpointProxy: TopologyEndpointApi): EndpointDescription =
  endpointProxy.endpointDescription()
