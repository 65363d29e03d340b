package fleet.workspace.fs

import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.each
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow

/**
 * Keeps the file-name patterns each watcher's project root scans equal to the watcher's own, so
 * a running scan picks up changed patterns (files start or stop being reported).
 */
fun ContributionScope.fileNameMatchersExt() = worker("file name matchers") {
  // Only pairs whose patterns differ match. The write below makes the pair stop matching rather
  // than loop.
  matchesFlow(each<FsWatcherSharedProjectRootMeta>().mapNotNull { meta ->
    meta.takeIf { it.root.filePatterns != it.watcher.filePathSuffix }
  }).collectMatches { meta ->
    change { if (meta.exists()) meta.root.filePatterns = meta.watcher.filePathSuffix }
  }
}
