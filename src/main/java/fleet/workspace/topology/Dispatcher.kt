/*
 * Serves RPC for each topology endpoint that carries a dispatch marker, running one server on that
 * endpoint's route under a tracing span.
 */
package fleet.workspace.topology

import fleet.common.topology.impl.DispatchMarker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.rpc.core.Serialization
import fleet.rpc.server.RequestDispatcher
import fleet.rpc.server.plus
import fleet.rpc.server.serveRpc
import fleet.rpc.server.then
import fleet.tracing.spannedScope
import fleet.workspace.ServiceCausalityRpcExecutorMiddleware
import fleet.workspace.user.UserInjectorRpcExecutorMiddleware

suspend fun servicesDispatching(serialization: Serialization, requestDispatcher: RequestDispatcher) {
  spannedScope("servicesDispatching") {
    val query = each<DispatchMarker>().map { it.topologyEndpoint }
    query.launchOnEach { topologyEndpoint ->
      val route = topologyEndpoint.route
      // Locators are combined with then, the route's workspace locator before the bridge locator
      // for this endpoint, and both causality and user-injection middlewares wrap every served
      // call.
      serveRpc(requestDispatcher,
               route,
               { serialization },
               locator = WorkspaceServiceLocator(route) then BridgeServiceLocator(topologyEndpoint),
               middleware = ServiceCausalityRpcExecutorMiddleware + UserInjectorRpcExecutorMiddleware)
    }
  }

}
