package fleet.workspace.migration

import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.each
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow

/**
 * Roots come back from storage as they were, and a directory may have been opened again since: each
 * directory keeps only its oldest root (with its project roots), the others are deleted.
 */
fun ContributionScope.restoreWorkspaceRoots() = worker("restore workspace roots") {
  // A root matches when an older root (lower eid) has the same address. The oldest one never
  // matches and survives.
  matchesFlow(each<SharedWorkspaceRootEntity>().mapNotNull { root ->
    root.takeIf { lookup(SharedWorkspaceRootEntity::fileAddress, it.fileAddress).any { other -> other.eid < it.eid } }
  }).collectMatches { duplicate -> change { if (duplicate.exists()) delete(duplicate) } }
}
