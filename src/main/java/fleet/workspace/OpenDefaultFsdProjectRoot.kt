package fleet.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import fleet.common.WorkspaceEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.createNonDurableSharedProjectRootEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.each
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow

/**
 * Gives each workspace root on the workspace host (served by its default file-system daemon) a
 * project root for the root directory itself: the one backends report statuses on.
 */
fun ContributionScope.openDefaultFsdProjectRoot() = worker("open default fsd project root") {
  // The filter is re-evaluated as the database changes, so a root matches again whenever its
  // default project root goes away.
  matchesFlow(each<SharedWorkspaceRootEntity>().mapNotNull { root -> root.takeIf { it.lacksDefaultProjectRoot() } })
    .collectMatches { root ->
      change {
        // Checked again inside the change: the root may be gone, or a default project root may
        // have been made since the match.
        if (root.exists() && root.lacksDefaultProjectRoot()) {
          // Named after the last path component. A path with no components falls back to the
          // address display.
          createNonDurableSharedProjectRootEntity(root, root.fileAddress, root.fileAddress.path.components.lastOrNull() ?: root.fileAddress.display())
        }
      }
    }
}

/**
 * Watchers' project roots (those with file patterns) do not count.
 */
private fun SharedWorkspaceRootEntity.lacksDefaultProjectRoot(): Boolean =
  byEntityType(WorkspaceEntity::class).any { it.hostId == fileAddress.hostId } &&
  lookup(SharedProjectRootEntity::workspaceRoot, this).none { it.fileAddress == fileAddress && it.filePatterns == null }
