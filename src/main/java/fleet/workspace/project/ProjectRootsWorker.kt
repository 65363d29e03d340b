package fleet.workspace.project

import fleet.common.ProjectRootsHookService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private suspend fun broadcastProjectRootsWorker(projectsHookApi: ProjectRootsHookService) {
  // Returns only after all three notifiers finish, and a failure in any one cancels the other two
  // before propagating.
  coroutineScope {
    val provider = projectsHookApi.provider

    launch {
      notifyProjectRoots(projectsHookApi, provider)
    }

    launch {
      notifyProjectRootStatus(projectsHookApi, provider)
    }

    launch {
      notifyProvider(provider, projectsHookApi)
    }
  }
}
