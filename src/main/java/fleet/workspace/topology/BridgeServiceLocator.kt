/*
 * Resolves an RPC service id by reading it as an API name and picking the single registered
 * service of that name whose provider runs on this bridge's topology endpoint.
 */
package fleet.workspace.topology

import fleet.api.topology.ApiFqn
import fleet.common.topology.impl.impl
import fleet.common.topology.impl.instance
import fleet.common.topology.servicesByFqn
import fleet.common.topology.TopologyEndpointEntity
import fleet.rpc.core.InstanceId
import fleet.rpc.server.RpcServiceLocator
import fleet.rpc.server.ServiceImplementation
import fleet.util.singleOrNullOrThrow

@Deprecated("to be deleted")
internal class BridgeServiceLocator(val topologyEndpoint: TopologyEndpointEntity) : RpcServiceLocator {
  override fun resolve(serviceId: InstanceId): ServiceImplementation? {
    // The raw instance id string is reused as the API name as is.
    val maybeFqn = ApiFqn(serviceId.id)
    return servicesByFqn(maybeFqn)
      .singleOrNullOrThrow { it.provider.endpoint == topologyEndpoint }
      ?.let { it.impl?.instance }?.let { ServiceImplementation(it.remoteApiDescriptor, it.impl) }
  }
}
