/*
 * Wraps findScanApi as a no-argument function object, as BatchWatcher passes it to query,
 * returning the project root id paired with its scan service, or null.
 */
package fleet.workspace.fs

import fleet.api.ProjectRootId
import fleet.common.ScanApiService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import kotlinx.coroutines.CoroutineScope

internal class FindScanApiReference(
  private val spannedScope: CoroutineScope,
  private val root: SharedWorkspaceRootEntity,
  private val sharedProjectRoot: SharedProjectRootEntity,
) : () -> Pair<ProjectRootId, ScanApiService>? {
  override fun invoke(): Pair<ProjectRootId, ScanApiService>? {
    return findScanApi(spannedScope, root, sharedProjectRoot)
  }
}
