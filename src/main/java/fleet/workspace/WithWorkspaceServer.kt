/*
 * Starts and runs the workspace server in nested scopes. withWorkspaceServerAndDispatcher builds a
 * request dispatcher and a direct RPC client, and then withWorkspaceServer. That function records
 * workspace data in one change and then enters a kernel view with rete, where workspaceServerBody
 * runs the caller's body. registerWorkspaceServices attaches background topology workers and the
 * built-in RPC services to a plugin contribution scope. The other helpers create the workspace key
 * pair once, replace entities of an old type while keeping their ids and references, and autosave
 * documents on shutdown.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.Add
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.IndexQuery
import com.jetbrains.rhizomedb.Remove
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.queryIndex
import com.jetbrains.rhizomedb.impl.generateSeed

import fleet.api.HostId
import fleet.api.NetworkDisruptionApi
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.UserActivityApi
import fleet.api.WorkspaceId
import fleet.api.WorkspaceRootApi
import fleet.api.topology.TopologyApi
import fleet.api.workspace.CodeInsightGateway
import fleet.api.workspace.LogCollector
import fleet.api.workspace.LogCollectorMeta
import fleet.common.ClientCausalityRequestInterceptor
import fleet.common.DocumentService
import fleet.common.workspaceDbStorageKey
import fleet.common.WorkspaceEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.topology.register
import fleet.common.topology.mirrorServices
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.appLogsPath
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.Durable
import fleet.kernel.Kernel
import fleet.kernel.change
import fleet.kernel.withKernelView
import fleet.kernel.SharedChangeScope
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.priorityWorker
import fleet.kernel.rebase.decoder
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.rebase.RemoteKernelImpl
import fleet.kernel.rete.withRete
import fleet.rpc.remoteApiDescriptor
import fleet.rpc.core.Serialization
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.withDirectRpcClient
import fleet.rpc.server.ServerRequestDispatcher
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.UID
import fleet.workspace.auth.WorkspacePrivateKey
import fleet.workspace.logging.LogCollectorImpl
import fleet.workspace.project.WorkspaceRootApiImpl
import fleet.workspace.topology.TopologyApiImpl
import fleet.workspace.topology.collectTopology
import fleet.workspace.topology.builtInWorkspaceServices
import fleet.workspace.workspace.CodeInsightGatewayImpl

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

/**
 * Every service registered here shares the same kernel and workspace plugin scope, and networking
 * state comes from localConnection.
 */
internal fun ContributionScope.registerWorkspaceServices(
  workspaceId: WorkspaceId,
  workspaceHostId: HostId,
  kernel: Kernel,
  localConnection: LocalConnection,
  instructionSet: InstructionSet,
  serialization: Serialization
) {
  workspaceExtensions(workspaceId, workspaceHostId)

  // Two separate priority workers: this one collects topology from the connection's active
  // connections, and the next mirrors services through the same service proxy.
  priorityWorker {
    localConnection.activeConnections.collectTopology(localConnection.invocationHandlerFactory, localConnection.serviceProxy)
  }
  priorityWorker {
    localConnection.serviceProxy.mirrorServices(true)
  }

  // The plugin scope is looked up once and used three ways: RemoteKernelImpl and
  // CodeInsightGatewayImpl receive it, and its coroutine context supplies the logs path.
  val workspacePluginScope = findPluginScope(WorkspacePlugin)

  builtInWorkspaceServices {
    register(
      remoteApiDescriptor<RemoteKernel>(),
      RemoteKernelImpl(kernel, workspacePluginScope, instructionSet.decoder(), serialization)
    )

    register(CodeInsightGateway,
             CodeInsightGatewayImpl(workspacePluginScope))

    register(
      remoteApiDescriptor<TopologyApi>(),
      TopologyApiImpl(),
    )

    // LogCollectorMeta advertises the collector under the name "workspace", with this logs
    // directory turned into a ProtocolPath tagged with the local OS.
    val logsPath = workspacePluginScope.coroutineContext.appLogsPath
    register(LogCollector,
             LogCollectorImpl(),
             LogCollectorMeta(
               "workspace",
               ProtocolPath.of(logsPath.toString(), Os.local())
             ))

    register(WorkspaceRootApi, WorkspaceRootApiImpl)
    register(UserActivityApi, UserActivityApiImpl(kernel))
    register(NetworkDisruptionApi, NetworkDisruptionApiImpl(localConnection.requestDispatcher))
  }
}

/**
 * A key pair is generated only when no WorkspacePrivateKey entity points at this workspace yet.
 * Generation runs in a tracing span before change, so the transaction itself only writes entities.
 */
internal suspend fun initWorkspaceKeys(workspaceEntity: WorkspaceEntity) {
  val generatedKeys =
    if (entity(WorkspacePrivateKey.workspaceAttr, workspaceEntity) == null) {
      span("generateKeyPair") {
        generateKeyPair()
      }
    } else {
      null
    }

  // When a key already existed, generatedKeys is null and this change writes nothing. Otherwise
  // the private key is stored durably under workspaceDbStorageKey, linked to the workspace entity.
  change {
    if (generatedKeys != null) {
      withDefaultPart(2) {
        initWorkspaceKeysPart(generatedKeys, workspaceEntity)
      }
      WorkspacePrivateKey.new {
        it[WorkspacePrivateKey.privateKeyAttr] = generatedKeys.private
        it[WorkspacePrivateKey.workspaceAttr] = workspaceEntity
        it[Durable.storageKeyAttr] = workspaceDbStorageKey
      }
    }
  }
}

/**
 * Each call makes fresh ActiveConnections shared by the dispatcher and WithRpcServing.
 * WithRpcServing is invoked with a direct RPC client that uses ClientCausalityRequestInterceptor
 * and the given serialization.
 */
suspend fun withServerRequestDispatcher(
  serialization: Serialization,
  body: suspend CoroutineScope.(localConnection: LocalConnection) -> Unit,
) {
  spannedScope("withServerRequestDispatcher") {
    val activeConnections = ActiveConnections()
    val requestDispatcher = ServerRequestDispatcher(activeConnections)
    withDirectRpcClient(requestDispatcher, { serialization }, ClientCausalityRequestInterceptor) { rpcClient ->
      with(WithRpcServing(body, requestDispatcher, activeConnections)) { invoke(rpcClient) }
    }
  }
}

/**
 * The init change is committed before the kernel view opens, so body, running under rete inside
 * that view, sees its result.
 */
@OptIn(FleetExperimental::class)
internal suspend fun withWorkspaceKernelView(shipBundle: ShipBundle,
                                             serialization: Serialization,
                                             body: suspend CoroutineScope.() -> Unit) {
  change {
    workspaceKernelViewInit()
  }

  withKernelView(3, 4) {
    withRete {
      workspaceKernelViewBody(body, shipBundle, serialization)
    }
  }
}

/**
 * Serialization must already be in the coroutine context; if it is absent, !! throws
 * NullPointerException.
 */
suspend fun withWorkspaceServerAndDispatcher(pluginsMode: PluginConfigResolutionMode,
                                             provideMarketplaceRepository: Boolean,
                                             host: String,
                                             port: Int,
                                             sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>?,
                                             workspaceHostId: HostId,
                                             workspaceId: WorkspaceId,
                                             name: String?,
                                             lobbyAddress: String,
                                             shipBundle: ShipBundle,
                                             body: suspend CoroutineScope.(workspace: LocalWorkspace) -> Unit) {
  val serialization = coroutineContext[Serialization]!!
  // shipBundle is passed before lobbyAddress here, because withWorkspaceServer declares them in
  // the opposite order to this function.
  withServerRequestDispatcher(serialization) { localConnection ->
    withWorkspaceServer(
      pluginsMode,
      provideMarketplaceRepository,
      host,
      port,
      sharedFsdInstanceDeferred,
      workspaceHostId,
      workspaceId,
      name,
      shipBundle,
      lobbyAddress,
      localConnection,
      body
    )
  }
}

/**
 * Needs both Serialization and the main FUS API in the coroutine context. A missing FUS API fails
 * through requireNotNull with "fus api not found" before any database change is made.
 */
suspend fun withWorkspaceServer(pluginsMode: PluginConfigResolutionMode,
                                provideMarketplaceRepository: Boolean,
                                host: String,
                                port: Int,
                                sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>?,
                                workspaceHostId: HostId,
                                workspaceId: WorkspaceId,
                                name: String?,
                                shipBundle: ShipBundle,
                                lobbyAddress: String,
                                localConnection: LocalConnection,
                                body: suspend CoroutineScope.(workspace: LocalWorkspace) -> Unit) {
  val serialization = coroutineContext[Serialization]!!
  val mainFusApi = requireNotNull(coroutineContext[FusApiKind.Main.contextKey]?.value) { "fus api not found" }
  change {
    withDefaultPart(4) {
      workspaceServerPart(mainFusApi, workspaceId)
    }
  }

  // Everything below, including the caller's body, runs with the "workspace" prefix on
  // LocalStorage.
  LocalStorage.withPrefix("workspace") {
    withWorkspaceKernelView(shipBundle, serialization) {
      workspaceServerBody(serialization,
                          host,
                          port,
                          localConnection,
                          name,
                          workspaceId,
                          workspaceHostId,
                          lobbyAddress,
                          sharedFsdInstanceDeferred,
                          shipBundle,
                          pluginsMode,
                          provideMarketplaceRepository,
                          body)
    }
  }
}

/**
 * All migrations run inside one change, so they are committed together.
 */
@OptIn(FleetExperimental::class)
internal suspend fun migrateEntities() {
  change {
    migrateEntitiesChange()
  }
}

/**
 * For each entity of fromType, migration builds a replacement. The replacement copies the old
 * storage key, takes over every reference that pointed at the old entity, and finally inherits the
 * old Durable.id. Example: an old entity with id A referenced by two entities ends with those two
 * references aimed at the new entity, which carries id A.
 */
internal inline fun <reified T : Entity, reified F : Entity> SharedChangeScope.migrate(fromType: EntityType<F>, migration: (old: F) -> T) {
  for (old in fromType.all()) {
    val oldId = old[Durable.id]
    val new = migration(old)
    // Until the old entity is deleted, the new one holds a random id, so the two never carry the
    // same Durable.id at once.
    new[Durable.id] = UID.random()
    new[Durable.storageKeyAttr] = old[Durable.storageKeyAttr]
    // re-point every reference to the old entity at the new one
    DbContext.threadBound.queryIndex(IndexQuery.RefsTo(old.eid)).forEach { externalReference ->
      mutate(Remove(externalReference.eid, externalReference.attr, externalReference.value as EID, generateSeed()))
      // Each reference is moved by first retracting the value that points at the old eid and then
      // adding the new eid on the same attribute. Each mutation gets its own seed.
      mutate(Add(externalReference.eid, externalReference.attr, new.eid, generateSeed()))
    }
    old.delete()
    // Restoring oldId after the delete keeps the entity's durable identity across the type change.
    new[Durable.id] = oldId
  }
}

/**
 * The finally block runs whether f completes, throws or is cancelled. It calls autoSaveAll on
 * every DocumentService entity, and logs before and after.
 */
internal suspend fun withDocumentAutosaver(f: suspend CoroutineScope.() -> Unit) {
  spannedScope("withDocumentAutosaver") {
    try {
      coroutineScope(f)
    }
    finally {
      LocalWorkspace.logger.info { "Saving unsaved documents before shutting down" }
      byEntityType(DocumentService::class).forEach { it.autoSaveAll() }
      LocalWorkspace.logger.info { "Saved all documents before shutting down" }
    }
  }
}
