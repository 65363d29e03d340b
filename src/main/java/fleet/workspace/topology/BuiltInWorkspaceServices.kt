package fleet.workspace.topology

import com.jetbrains.rhizomedb.lookup
import fleet.api.topology.ProviderId
import fleet.common.DocumentService
import fleet.common.currentWorkspaceOrDie
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProvider2
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.DispatchMarker
import fleet.common.topology.impl.impl
import fleet.common.topology.impl.instance
import fleet.common.topology.impl.newServiceProvider
import fleet.kernel.plugins.ContributionScope
import fleet.rpc.core.InstanceId
import fleet.rpc.server.RpcServiceLocator
import fleet.rpc.server.ServiceImplementation
import fleet.util.UID

/**
 * Registers, through [body], the services this process serves itself. They belong to the
 * workspace's own provider, behind an endpoint on that provider's route which this process
 * dispatches.
 */
fun ContributionScope.builtInWorkspaceServices(body: ServiceProvider2.() -> Unit) {
  val workspace = currentWorkspaceOrDie()
  val local = DocumentService.workspaceDocumentService().provider
  val endpoint = new(TopologyEndpointEntity::class) {
    // Uses the route of the document service's provider, so a WorkspaceServiceLocator for that
    // route finds these services.
    route = local.route
    presentableName = local.presentableName
    runningOnHostId = workspace.hostId
  }
  // Marks the endpoint as one this process dispatches itself.
  new(DispatchMarker::class) { topologyEndpoint = endpoint }
  with(endpoint) {
    // The provider id is taken from the workspace id's uid.
    newServiceProvider(name = local.presentableName, id = ProviderId(workspace.workspaceId.uid.id), servingHostId = workspace.hostId, meta = null)
  }.body()
}

/**
 * Finds the service a call names among those this process registered behind [route].
 */
class WorkspaceServiceLocator(private val route: UID) : RpcServiceLocator {
  /**
   * Only services behind this locator's route are served. The first match wins, and null comes
   * back when none matches or it has no impl.
   */
  override fun resolve(serviceId: InstanceId): ServiceImplementation? =
    lookup(ServiceEntity2::serviceId, serviceId)
      .firstOrNull { it.provider.endpoint.route == route }
      ?.impl?.instance
      ?.let { ServiceImplementation(it.remoteApiDescriptor, it.impl) }
}
