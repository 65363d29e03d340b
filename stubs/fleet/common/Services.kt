// Stand-in for the platform's host and backend services (fleet.common): holds only what src/main calls.
package fleet.common

import com.jetbrains.rhizomedb.entity
import fleet.api.*
import fleet.common.fs.ProjectRootDescription
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.scanProjectRoot
import fleet.common.topology.HostServiceEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.localImplementation
import fleet.rpc.RemoteApi
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

/** Runs commands on the workspace host (this machine). */
interface ExecService : ServiceEntity<ExecApi>, ExecApi {
  override var os: Os
}

/** Scans project roots on the local disk: their files, then changes as they happen. A scan resumed [since] reports every file again. */
interface ScanApiService : ServiceEntity<ScanApi>, ScanApi, HostServiceEntity {
  override suspend fun scan(projectRootId: ProjectRootId, since: ScanTimestamp?): Flow<Update> =
    scanProjectRoot(entity(SharedProjectRootEntity.idAttr, projectRootId) ?: error("no project root $projectRootId"))
}

interface EditorConfigApi : RemoteApi<Unit> {
  suspend fun loadEditorConfigForDocument(documentUid: UID): String?
}

/** A language backend's editor config for documents; calls go to the provider's implementation. */
interface EditorConfigService : ServiceEntity<EditorConfigApi>, EditorConfigApi {
  override suspend fun loadEditorConfigForDocument(documentUid: UID): String? =
    localImplementation<EditorConfigApi>().loadEditorConfigForDocument(documentUid)
}

interface ProjectRootsHookApi : RemoteApi<Unit> {
  suspend fun getProjectRootStatuses(): Flow<Map<ProjectRootId, ProjectRootStatus>>
  /** The project roots on the host the backend serves (the whole set, each time it changes). */
  suspend fun setProjectRoots(roots: List<ProjectRootDescription>)
  /** The documents the backend serves, and for which projects and APIs; each value replaces the last. */
  suspend fun documentSubscriptions(): Flow<DocumentSubscription>
}

/** A language backend's project model: the status of each project root it opens. */
interface ProjectRootsHookService : ServiceEntity<ProjectRootsHookApi>, ProjectRootsHookApi {
  override suspend fun getProjectRootStatuses(): Flow<Map<ProjectRootId, ProjectRootStatus>> =
    localImplementation<ProjectRootsHookApi>().getProjectRootStatuses()
  override suspend fun setProjectRoots(roots: List<ProjectRootDescription>) =
    localImplementation<ProjectRootsHookApi>().setProjectRoots(roots)
  override suspend fun documentSubscriptions(): Flow<DocumentSubscription> =
    localImplementation<ProjectRootsHookApi>().documentSubscriptions()
}
