// Stand-in for the platform's service entities (fleet.common.topology): holds only what src/main calls.
package fleet.common.topology

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.SharedEntity
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.common.currentWorkspaceOrDie
import fleet.common.topology.impl.DispatchMarker
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.impl
import fleet.kernel.Kernel
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.serialization.json.Json

/** A process that provides services (v1 view); its [route] is the route of its topology endpoint. */
interface ServiceProviderEntity : SharedEntity {
  var presentableName: String
  var route: UID
}

/** A typed service of a provider; [sourceOfTruth] is the v2 entity that holds its implementation. */
interface ServiceEntity<A> : SharedEntity {
  var api: String
  var provider: ServiceProviderEntity
  @CascadeDeleteBy var sourceOfTruth: ServiceEntity2?

  /** The in-process implementation, or a client stub that calls the provider over RPC (one kernel: [kernel] is not consulted). */
  @Suppress("UNCHECKED_CAST")
  fun resolve(kernel: Kernel, descriptor: RemoteApiDescriptor<*>): A {
    val service = sourceOfTruth ?: error("service $api of ${provider.presentableName} has no implementation")
    return when (val impl = service.impl) {
      is Implementation.Local -> impl.impl as A
      is Implementation.Proxy -> impl.serviceProxy.proxy(descriptor as RemoteApiDescriptor<RemoteApi<*>>, service.provider.endpoint.route, service.serviceId) as A
      null -> error("service $api of ${provider.presentableName} has no implementation")
    }
  }
}

/** Services bound to one host (they serve that host's files). */
interface HostServiceEntity : SharedEntity

/** The endpoint this provider is reached through, if any. */
private val ServiceProviderEntity.endpoint get() = lookupOne(TopologyEndpointEntity::route, route)

/** A provider with no endpoint, or with a served one, runs in this process. */
val ServiceProviderEntity.connected: Boolean
  get() = endpoint.let { it == null || lookupOne(DispatchMarker::topologyEndpoint, it) != null } ||
          lookupOne(ProviderConnectionEntity::route, route) != null

val ServiceProviderEntity.apis: Set<String>
  get() = lookup(ServiceEntity<*>::provider, this).mapTo(HashSet()) { it.api }

/** The host the provider runs on; an in-process provider runs on the workspace host. */
val ServiceProviderEntity.hostId: HostId
  get() = endpoint?.runningOnHostId ?: currentWorkspaceOrDie().hostId

inline fun <reified T : ServiceEntity<*>> ServiceProviderEntity.service(): T? =
  byEntityType(T::class).singleOrNull { it.provider == this }

/** The host whose files the service serves: the provider's `servingHostKey` meta, else the provider's host. */
fun HostServiceEntity.getServingHostId(): HostId = (this as ServiceEntity<*>).servingHostId

val ServiceEntity<*>.servingHostId: HostId
  get() = sourceOfTruth?.provider?.meta?.get(servingHostKey.key)
            ?.let { Json.decodeFromJsonElement(servingHostKey.valueSerializer, it) }
          ?: provider.hostId
