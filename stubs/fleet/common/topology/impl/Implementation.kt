// Stand-in for the platform's service implementations (fleet.common.topology.impl): holds only what src/main calls.
package fleet.common.topology.impl

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.api.topology.ProviderId
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProvider2
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.servingHostKey
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** How a service is reached: through an RPC proxy to its provider, or an object in this process. */
sealed class Implementation {
  class Proxy(val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>, val serviceProxy: ServiceProxy) : Implementation()
  class Local(val remoteApiDescriptor: RemoteApiDescriptor<*>, val impl: RemoteApi<*>) : Implementation()
}

interface ImplementationContainer : LegacyEntity {
  @Unique @CascadeDeleteBy var service: ServiceEntity2
  var impl: Implementation
}

val ServiceEntity2.impl: Implementation?
  get() = lookupOne(ImplementationContainer::service, this)?.impl

val Implementation.instance: Implementation.Local?
  get() = this as? Implementation.Local

/** Marks an endpoint whose services this process serves. */
interface DispatchMarker : LegacyEntity {
  var topologyEndpoint: TopologyEndpointEntity
}

context(ChangeScope)
fun TopologyEndpointEntity.newServiceProvider(name: String, id: ProviderId, servingHostId: HostId?, meta: JsonObject?): ServiceProvider2 {
  val endpoint = this
  return new(ServiceProvider2::class) {
    providerId = id
    this.endpoint = endpoint
    providerPresentableName = name
    this.meta = servingHostId?.let {
      JsonObject((meta ?: emptyMap()) + (servingHostKey.key to Json.encodeToJsonElement(servingHostKey.valueSerializer, it)))
    } ?: meta
  }
}

/** The handler factory only matters to proxies made from it, so the body just runs. */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> setupRpcContext(factory: InvocationHandlerFactory<ProxyClosure>, body: suspend CoroutineScope.() -> T): T =
  coroutineScope(body)
