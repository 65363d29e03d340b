package fleet.workspace.project

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookup
import fleet.api.ProjectRootStatus
import fleet.common.ProjectRootsHookService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.kernel.launchOnEachEntity
import fleet.kernel.newShared
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Starts one broadcaster per ProjectRootsHookService entity, each pushing that service's root
 * statuses into the shared database.
 */
suspend fun broadcastProjectRootsWorker() {
  launchOnEachEntity<ProjectRootsHookService> { projectsHookApi ->
    coroutineScope {
      launch {
        broadcastToProvider(projectsHookApi, projectsHookApi.provider)
      }
    }
  }
}

internal fun updateStatus(
  changeScope: ChangeScope,
  root: SharedProjectRootEntity,
  projectRootsHookService: ProjectRootsHookService,
  status: ProjectRootStatus
) {
  // At most one status entity exists per root and hook service pair; singleOrNullOrThrow fails if
  // duplicates appear, otherwise the existing one is updated in place.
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
