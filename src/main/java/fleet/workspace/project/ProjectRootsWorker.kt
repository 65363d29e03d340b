/*
 * Runs three concurrent jobs for each ProjectRootsHookService entity. The first pushes the shared
 * project roots on the service's serving host to that service. The second runs broadcastToProvider
 * with the same service and provider. The third applies each document subscription from the
 * service as a database change. updateStatus keeps one status entity per root and service pair,
 * and creates it on the first report.
 */
package fleet.workspace.project

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.ProjectRootStatus
import fleet.common.ProjectRootsHookService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.toProtocol
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.servingHostId
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.queryAsFlow
import fleet.rpc.client.durable
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal object ProjectRootsWorker {
  val log: KLogger = KLoggers.logger(ProjectRootsWorker::class)
}

fun ContributionScope.registerWorkspaceRootApi() {
  worker("project roots") { broadcastProjectRootsWorker() }
}

suspend fun broadcastProjectRootsWorker() {
  launchOnEachEntity<ProjectRootsHookService> { projectsHookApi ->
    broadcastProjectRootsWorker(projectsHookApi)
  }
}

private suspend fun broadcastProjectRootsWorker(projectsHookApi: ProjectRootsHookService) {
  // coroutineScope keeps this call suspended until all three children finish, and a failure in one
  // child cancels its siblings.
  coroutineScope {
    val provider = projectsHookApi.provider

    launch {
      notifyProjectRoots(projectsHookApi, provider)
    }

    launch {
      broadcastToProvider(projectsHookApi, provider)
    }

    launch {
      notifyProvider(provider, projectsHookApi)
    }
  }
}

/**
 * Sends the service the project roots on the host it serves, again whenever they change.
 */
private suspend fun notifyProjectRoots(api: ProjectRootsHookService, provider: ServiceProviderEntity) {
  val host = api.servingHostId
  queryAsFlow {
    // Only roots whose file address is on the serving host are kept, and each one is converted
    // with toProtocol before it is sent.
    byEntityType(SharedProjectRootEntity::class).filter { it.fileAddress.hostId == host }.map { it.toProtocol() }
  }.collect { roots ->
    ProjectRootsWorker.log.debug { "Project roots (provider ${provider.presentableName}): $roots" }
    api.setProjectRoots(roots)
  }
}

private suspend fun notifyProvider(provider: ServiceProviderEntity, api: ProjectRootsHookService) {
  durable {
    // Each emitted subscription gets its own change transaction, built by documentStatusChange for
    // this provider.
    api.documentSubscriptions().collect { subscription -> change(documentStatusChange(provider, subscription)) }
  }
}

internal fun updateStatus(
  changeScope: ChangeScope,
  root: SharedProjectRootEntity,
  projectRootsHookService: ProjectRootsHookService,
  status: ProjectRootStatus
) {
  // Of the status entities for this root, the one owned by this service is picked; if more than
  // one matches, singleOrNullOrThrow throws.
  lookup(SharedProjectRootStatusEntity::root, root)
    .singleOrNullOrThrow { it.projectRootService == projectRootsHookService }
    ?.let {
      it.status = status
    } ?: changeScope.newShared(SharedProjectRootStatusEntity::class) {
    this.root = root
    this.projectRootService = projectRootsHookService
    this.status = status
  }
}
