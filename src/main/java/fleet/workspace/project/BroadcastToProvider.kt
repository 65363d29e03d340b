/*
 * Streams project-root status updates from one provider's hook service and applies each received
 * batch to the shared root entities inside a single database change.
 */
package fleet.workspace.project

import com.jetbrains.rhizomedb.entity
import fleet.common.ProjectRootsHookService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.rpc.client.durable

internal suspend fun broadcastToProvider(projectsHookApi: ProjectRootsHookService, provider: ServiceProviderEntity) {
  durable {
    projectsHookApi.getProjectRootStatuses().collect { projectStatuses ->
      ProjectRootsWorker.log.debug { "Status update (provider ${provider.presentableName}): $projectStatuses" }
      change {
        for ((statusRootId, status) in projectStatuses) {
          // Statuses whose root id matches no shared root entity are skipped.
          entity(SharedProjectRootEntity.idAttr, statusRootId)?.let { root ->
            updateStatus(this, root, projectsHookApi, status)
          }
        }
      }
    }
  }
}
