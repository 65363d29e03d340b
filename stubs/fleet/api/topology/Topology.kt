// Stand-in for the platform's topology API (fleet.api.topology): holds only what src/main calls.
package fleet.api.topology

import fleet.api.HostId
import fleet.api.StringIdSerializer
import fleet.rpc.*
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.*
import kotlinx.serialization.json.JsonObject

@Serializable(with = ApiFqn.S::class)
data class ApiFqn(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<ApiFqn>("ApiFqn", ::ApiFqn, ApiFqn::value)
}

@Serializable(with = ProviderId.S::class)
data class ProviderId(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<ProviderId>("ProviderId", ::ProviderId, ProviderId::value)
}

@Serializable
data class ApiInstanceDescription(val instanceId: InstanceId, val meta: JsonObject?)

@Serializable
data class ProviderDescription(
  val servingHostId: HostId? = null,
  val presentableName: String? = null,
  val meta: JsonObject? = null,
  val capabilities: Map<ApiFqn, ApiInstanceDescription> = emptyMap(),
)

@Serializable
data class EndpointDescription(val hostId: HostId, val presentableName: String)

@Serializable
data class Provider(
  val hostId: HostId,
  val presentableName: String,
  val servingHostId: HostId?,
  val route: UID,
  val meta: JsonObject?,
  val services: Map<ApiFqn, ApiInstanceDescription>,
)

@Serializable
sealed class TopologyUpdate {
  @Serializable data class Put(val id: ProviderId, val provider: Provider) : TopologyUpdate()
  @Serializable data class Remove(val id: ProviderId) : TopologyUpdate()
}

interface TopologyApi : RemoteApi<Unit> {
  suspend fun subscribe(): Flow<TopologyUpdate>
}

@Suppress("UNCHECKED_CAST")
object TopologyApiRemoteApiDescriptorImpl : RemoteApiDescriptor<TopologyApi> by descriptor(
  "fleet.api.topology.TopologyApi",
  { p -> object : TopologyApi { override suspend fun subscribe() = p.remote("subscribe") as Flow<TopologyUpdate> } },
  listOf(signature("subscribe", RemoteKind.Flow(RemoteKind.Data(TopologyUpdate.serializer()), false))),
  { impl, _, _ -> impl.subscribe() },
)

/** Served by each connected endpoint (a provider process): what it is and which providers it holds. */
interface TopologyEndpointApi : RemoteApi<Unit> {
  suspend fun endpointDescription(): EndpointDescription
  suspend fun providers(): Flow<Set<ProviderId>>
  suspend fun providerDescription(id: ProviderId): ProviderDescription?
}

@Suppress("UNCHECKED_CAST")
object TopologyEndpointApiRemoteApiDescriptorImpl : RemoteApiDescriptor<TopologyEndpointApi> by descriptor(
  "fleet.api.topology.TopologyEndpointApi",
  { p ->
    object : TopologyEndpointApi {
      override suspend fun endpointDescription() = p.remote("endpointDescription") as EndpointDescription
      override suspend fun providers() = p.remote("providers") as Flow<Set<ProviderId>>
      override suspend fun providerDescription(id: ProviderId) = p.remote("providerDescription", id) as ProviderDescription?
    }
  },
  listOf(
    signature("endpointDescription", RemoteKind.Data(EndpointDescription.serializer())),
    signature("providers", RemoteKind.Flow(RemoteKind.Data(SetSerializer(ProviderId.serializer())), false)),
    signature("providerDescription", RemoteKind.Data(ProviderDescription.serializer().nullable), "id" to RemoteKind.Data(ProviderId.serializer())),
  ),
  { impl, method, args ->
    when (method) {
      "endpointDescription" -> impl.endpointDescription()
      "providers" -> impl.providers()
      "providerDescription" -> impl.providerDescription(args[0] as ProviderId)
      else -> error("fleet.api.topology.TopologyEndpointApi does not have method $method")
    }
  },
)
