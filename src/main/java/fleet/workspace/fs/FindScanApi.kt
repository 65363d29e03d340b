package fleet.workspace.fs

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.ProjectRootId
import fleet.common.ScanApiService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.getServingHostId
import kotlinx.coroutines.CoroutineScope

/**
 * The project root's id and the scan service of the host serving the root's files; null while either is missing.
 */
internal fun findScanApi(
  spannedScope: CoroutineScope,
  root: SharedWorkspaceRootEntity,
  sharedProjectRoot: SharedProjectRootEntity,
): Pair<ProjectRootId, ScanApiService>? {
  // Either entity may have been retracted by the time this runs; null then means no scan.
  if (!root.exists() || !sharedProjectRoot.exists()) return null
  val hostId = root.fileAddress.hostId
  // The first scan service serving the root's host is taken. With none, the result is null.
  val service = byEntityType(ScanApiService::class).firstOrNull { it.getServingHostId() == hostId } ?: return null
  return sharedProjectRoot.id to service
}
