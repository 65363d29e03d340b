// Stand-in for the platform's project-root and document-service statuses (fleet.api): holds only what src/main calls.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
sealed class ProjectRootStatus {
  @Serializable data class Failed(val reason: String) : ProjectRootStatus()
  @Serializable data class Configuring(val description: String) : ProjectRootStatus()
  @Serializable data object Ignored : ProjectRootStatus()
  @Serializable data object Opening : ProjectRootStatus()
  @Serializable data object Ready : ProjectRootStatus()
}

/** No further change is expected. */
val ProjectRootStatus.isTerminal: Boolean
  get() = this is ProjectRootStatus.Ready || this is ProjectRootStatus.Failed || this is ProjectRootStatus.Ignored

@Serializable
data class DocumentStatus(val uid: UID, val projects: List<String>, val apis: List<String>)

@Serializable
data class DocumentSubscription(val initialStatuses: List<DocumentStatus>)
