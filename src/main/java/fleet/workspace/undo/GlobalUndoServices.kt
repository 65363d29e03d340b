package fleet.workspace.undo

import fleet.api.WorkspaceId
import fleet.api.topology.ProviderId
import fleet.api.workspace.document.UndoApi
import fleet.common.topology.providerById
import fleet.common.topology.register
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.waitForNotNull
import fleet.rpc.remoteApiDescriptor
import fleet.workspace.WorkspacePlugin

/**
 * Serves [UndoApi] from the workspace's own service provider (id = the workspace id). That provider
 * is made by builtInWorkspaceServices later in the same contribution, so the registration waits for it.
 */
fun ContributionScope.globalUndoServices(workspaceId: WorkspaceId) {
  // The implementation is built at once; only its registration waits for the provider.
  val undoApi = UndoApiImpl(findPluginScope(WorkspacePlugin))
  worker("global undo services") {
    // Suspends until a provider whose id is the workspace uid exists.
    val provider = waitForNotNull { providerById(ProviderId(workspaceId.uid.id)) }
    // The registration is written in its own transaction.
    change { provider.register(remoteApiDescriptor<UndoApi>(), undoApi) }
  }
}
