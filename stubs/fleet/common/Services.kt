// Stand-in for the platform's host and backend services (fleet.common): holds only what src/main calls.
package fleet.common

import com.jetbrains.rhizomedb.Ident
import com.jetbrains.rhizomedb.entity
import fleet.api.*
import fleet.common.fs.ProjectRootDescription
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.scanProjectRoot
import fleet.common.topology.HostServiceEntity
import fleet.common.topology.ServiceEntity
import fleet.kernel.kernel
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.descriptor
import fleet.rpc.remote
import fleet.rpc.signature
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.coroutineContext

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

object EditorConfigApiRemoteApiDescriptorImpl : RemoteApiDescriptor<EditorConfigApi> by descriptor(
  "fleet.common.EditorConfigApi",
  { p -> object : EditorConfigApi { override suspend fun loadEditorConfigForDocument(documentUid: UID) = p.remote("loadEditorConfigForDocument", documentUid) as String? } },
  listOf(signature("loadEditorConfigForDocument", RemoteKind.Data(String.serializer().nullable), "documentUid" to RemoteKind.Data(UID.serializer()))),
  { impl, _, args -> impl.loadEditorConfigForDocument(args[0] as UID) },
)

/** A language backend's editor config for documents; calls go to the provider's implementation. */
@Ident("fleet.common.EditorConfigApi")
interface EditorConfigService : ServiceEntity<EditorConfigApi>, EditorConfigApi {
  override suspend fun loadEditorConfigForDocument(documentUid: UID): String? =
    resolve(coroutineContext.kernel, EditorConfigApiRemoteApiDescriptorImpl).loadEditorConfigForDocument(documentUid)
}

interface ProjectRootsHookApi : RemoteApi<Unit> {
  suspend fun getProjectRootStatuses(): Flow<Map<ProjectRootId, ProjectRootStatus>>
  /** The project roots on the host the backend serves (the whole set, each time it changes). */
  suspend fun setProjectRoots(roots: List<ProjectRootDescription>)
  /** The documents the backend serves, and for which projects and APIs; each value replaces the last. */
  suspend fun documentSubscriptions(): Flow<DocumentSubscription>
}

@Suppress("UNCHECKED_CAST")
object ProjectRootsHookApiRemoteApiDescriptorImpl : RemoteApiDescriptor<ProjectRootsHookApi> by descriptor(
  "fleet.common.ProjectRootsHookApi",
  { p ->
    object : ProjectRootsHookApi {
      override suspend fun getProjectRootStatuses() = p.remote("getProjectRootStatuses") as Flow<Map<ProjectRootId, ProjectRootStatus>>
      override suspend fun setProjectRoots(roots: List<ProjectRootDescription>) { p.remote("setProjectRoots", roots) }
      override suspend fun documentSubscriptions() = p.remote("documentSubscriptions") as Flow<DocumentSubscription>
    }
  },
  listOf(
    signature("getProjectRootStatuses", RemoteKind.Flow(RemoteKind.Data(MapSerializer(ProjectRootId.serializer(), ProjectRootStatus.serializer())), false)),
    signature("setProjectRoots", RemoteKind.Data(Unit.serializer()), "roots" to RemoteKind.Data(ListSerializer(ProjectRootDescription.serializer()))),
    signature("documentSubscriptions", RemoteKind.Flow(RemoteKind.Data(DocumentSubscription.serializer()), false)),
  ),
  { impl, method, args ->
    when (method) {
      "getProjectRootStatuses" -> impl.getProjectRootStatuses()
      "setProjectRoots" -> impl.setProjectRoots(args[0] as List<ProjectRootDescription>)
      "documentSubscriptions" -> impl.documentSubscriptions()
      else -> error("fleet.common.ProjectRootsHookApi does not have method $method")
    }
  },
)

/** A language backend's project model: the status of each project root it opens. */
@Ident("fleet.common.ProjectRootsHookApi")
interface ProjectRootsHookService : ServiceEntity<ProjectRootsHookApi>, ProjectRootsHookApi {
  override suspend fun getProjectRootStatuses(): Flow<Map<ProjectRootId, ProjectRootStatus>> =
    resolve(coroutineContext.kernel, ProjectRootsHookApiRemoteApiDescriptorImpl).getProjectRootStatuses()
  override suspend fun setProjectRoots(roots: List<ProjectRootDescription>) =
    resolve(coroutineContext.kernel, ProjectRootsHookApiRemoteApiDescriptorImpl).setProjectRoots(roots)
  override suspend fun documentSubscriptions(): Flow<DocumentSubscription> =
    resolve(coroutineContext.kernel, ProjectRootsHookApiRemoteApiDescriptorImpl).documentSubscriptions()
}
