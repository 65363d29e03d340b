// Stand-in for the platform's service topology (fleet.common.topology): holds only what src/main calls.
package fleet.common.topology

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.Ident
import com.jetbrains.rhizomedb.Schema
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.api.topology.ApiFqn
import fleet.api.topology.ProviderId
import fleet.common.EditorConfigService
import fleet.common.ProjectRootsHookService
import fleet.common.lrp.LrpService
import fleet.common.workspace.RosettaService
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.kernel.plugins.ContributionScope
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.InstanceId
import fleet.util.UID
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import fleet.kernel.sharedCascadeDelete
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import kotlinx.coroutines.awaitCancellation
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlin.reflect.KClass

/** One RPC endpoint (a connected process, or this one) that providers live behind. */
interface TopologyEndpointEntity : LegacyEntity {
  var route: UID
  var presentableName: String
  var runningOnHostId: HostId
}

/** A provider process (v2 view) behind an endpoint. */
interface ServiceProvider2 : LegacyEntity {
  var providerId: ProviderId
  var endpoint: TopologyEndpointEntity
  var meta: JsonObject?
  var providerPresentableName: String?

  companion object : EntityType<ServiceProvider2>(ServiceProvider2::class)
}

/** One API instance of a provider (v2 view). */
interface ServiceEntity2 : LegacyEntity {
  var serviceId: InstanceId
  var apiFqn: ApiFqn
  var metaJson: JsonObject
  @CascadeDeleteBy var provider: ServiceProvider2
}

context(ChangeScope)
fun ServiceEntity2(serviceId: InstanceId, apiFqn: ApiFqn, metaJson: JsonObject, provider: ServiceProvider2): ServiceEntity2 =
  new(ServiceEntity2::class) {
    this.serviceId = serviceId
    this.apiFqn = apiFqn
    this.metaJson = metaJson
    this.provider = provider
  }

val ServiceProvider2.fullPresentableName: String
  get() = providerPresentableName ?: "unnamed"

val ServiceProvider2.services: Collection<ServiceEntity2>
  get() = lookup(ServiceEntity2::provider, this)

val TopologyEndpointEntity.providers: Collection<ServiceProvider2>
  get() = lookup(ServiceProvider2::endpoint, this)

fun providerById(id: ProviderId): ServiceProvider2? = lookupOne(ServiceProvider2::providerId, id)

fun servicesByFqn(fqn: ApiFqn): Iterable<ServiceEntity2> = lookup(ServiceEntity2::apiFqn, fqn)

/** The provider meta entry naming the host whose files a provider serves. */
@Suppress("ClassName")
object servingHostKey {
  const val key = "servingHostId"
  val valueSerializer = HostId.serializer()
}

/**
 * Serves [impl] as one of this provider's services (instance id = the API's FQN), so the provider's
 * endpoint dispatches calls to it; [meta] becomes the service's JSON meta.
 */
context(ChangeScope)
fun <A : RemoteApi<Unit>> ServiceProvider2.register(descriptor: RemoteApiDescriptor<A>, impl: A) =
  register(descriptor, impl, Unit)

context(ChangeScope)
inline fun <reified M, A : RemoteApi<M>> ServiceProvider2.register(descriptor: RemoteApiDescriptor<A>, impl: A, meta: M) {
  val service = ServiceEntity2(InstanceId(descriptor.apiFqn), ApiFqn(descriptor.apiFqn), Json.encodeToJsonElement(meta).jsonObject, this)
  new(ImplementationContainer::class) {
    this.service = service
    this.impl = Implementation.Local(descriptor, impl)
  }
}

/**
 * Keeps the older view of services in step with the newer one: the providers behind an endpoint are
 * the [ServiceProviderEntity] on its route, and each of their services has a [ServiceEntity] whose
 * source of truth it is (unless a typed one exists already). That entity is the typed service whose
 * [Ident] is the service's API (the platform's, or one the program has used), else a plain one.
 */
@Suppress("UNUSED_PARAMETER", "UnusedReceiverParameter", "UNCHECKED_CAST")
suspend fun ServiceProxy.mirrorServices(flag: Boolean): Nothing {
  listOf(ProjectRootsHookService::class, EditorConfigService::class, RosettaService::class, LrpService::class).forEach { Schema.meet(it.java) }
  each<ServiceEntity2>().collect { service ->
    change {
      if (!service.exists() || lookupOne(ServiceEntity<*>::sourceOfTruth, service) != null) return@change
      val route = service.provider.endpoint.route
      val provider = lookupOne(ServiceProviderEntity::route, route) ?: new(ServiceProviderEntity::class) {
        presentableName = service.provider.fullPresentableName
        this.route = route
      }.also { sharedCascadeDelete(service.provider.endpoint, it) } // it goes when its endpoint does
      val typed = Schema.byIdent(service.apiFqn.value)?.takeIf { ServiceEntity::class.java.isAssignableFrom(it) }
      new((typed?.kotlin ?: ServiceEntity::class) as KClass<ServiceEntity<*>>) {
        api = service.apiFqn.value
        this.provider = provider
        sourceOfTruth = service
      }
    }
  }
  awaitCancellation()
}

/** Lookups scan the store, so a contract needs no index. */
@Suppress("UNUSED_PARAMETER", "UnusedReceiverParameter")
fun ContributionScope.indexContract(contract: Any) {}
