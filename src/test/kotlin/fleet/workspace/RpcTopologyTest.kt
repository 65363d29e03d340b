/*
 * Exercises the workspace server's RPC WebSocket end to end: user activity reports, the topology
 * subscription, connection entities per route, provider lists turned into database entities,
 * dispatch to a marked endpoint, and the waiting-list authorizer. Each test starts its own server
 * through withTestServer and talks to it over fresh RpcSocket clients. It then checks the kernel's
 * entities with lookups that poll through eventually or waitForNotNull. Backend stands in for a
 * provider process: it answers the server's description calls and pushes provider id lists on the
 * one list call the server keeps open to it. Tests that shorten providerReconnectTimeout rely on
 * restoreTimeout to set it back afterwards.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.api.UserId
import fleet.api.topology.ApiFqn
import fleet.api.topology.ProviderId
import fleet.common.topology.ClientConnectionEntity
import fleet.common.topology.HostEntity
import fleet.common.topology.ProviderConnectionEntity
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.DispatchMarker
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.impl.newServiceProvider
import fleet.common.topology.providerById
import fleet.common.topology.register
import fleet.common.topology.services
import fleet.common.user.AdmittanceEntity
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.kernel
import fleet.kernel.waitForNotNull
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteKind
import fleet.rpc.core.InstanceId
import fleet.rpc.descriptor
import fleet.rpc.relay.Authorizer
import fleet.rpc.relay.Fingerprint
import fleet.rpc.relay.Guest
import fleet.rpc.signature
import fleet.util.UID
import fleet.workspace.auth.WaitingListAuthorizer
import fleet.workspace.topology.providerReconnectTimeout
import fleet.workspace.user.CallerUser
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.coroutines.coroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RpcTopologyTest {
  /**
   * Sets the shared providerReconnectTimeout back to 10 seconds after every test, since several
   * tests shorten it and the value would otherwise carry into the next test.
   */
  @AfterTest
  fun restoreTimeout() { providerReconnectTimeout = 10.seconds }

  /** Plays a provider process on [route]: describes itself and each provider it is asked about, and reports lists. */
  private class Backend(scope: CoroutineScope, val socket: RpcSocket) {
    /**
     * Provider ids the server asked to describe, in order; a later list adds only ids not seen
     * before, which is how the difference test sees that a kept provider is not described twice.
     */
    val asked = ArrayList<String>()
    /**
     * Holds the id of the first call whose method is neither description call; later such calls
     * try to complete it again and are ignored, so report always answers that first call.
     */
    private val flow = CompletableDeferred<JsonElement>()
    /**
     * Handles the server's frames in arrival order until close cancels the job.
     */
    private val job = scope.launch {
      for (call in socket.frames) {
        // A providerDescription answer names the provider after its first argument, serves it from
        // host "h-" plus that id and offers one capability x.Api with instance id "x#" plus that
        // id; for "a" that is host h-a and instance x#a.
        val result = when (call["method"]?.jsonPrimitive?.content) {
          "endpointDescription" -> """{"hostId": "remote", "presentableName": "backend"}"""
          "providerDescription" -> call["args"]!!.jsonArray[0].jsonPrimitive.content.also { asked += it }.let {
            """{"presentableName": "$it", "servingHostId": "h-$it", "capabilities": {"x.Api": {"instanceId": {"id": "x#$it"}, "meta": null}}}"""
          }
          else -> { flow.complete(call["id"]!!); continue }
        }
        // Only the two description calls reach this send; the other branch continues without
        // answering, leaving that call open so report can stream items on it.
        socket.send(buildJsonObject { put("id", call["id"]!!); put("result", Json.parseToJsonElement(result)) })
      }
    }

    /**
     * Suspends until the server has opened its list call, then sends all ids as one item on it;
     * each report is a full list, and the server applies only what changed since the previous one.
     */
    suspend fun report(vararg ids: String) =
      socket.send(buildJsonObject { put("id", flow.await()); put("item", JsonArray(ids.map(::JsonPrimitive))) })

    /**
     * Closes with the normal closure code 1000 first so the server sees the provider leave, then
     * stops the reading loop.
     */
    suspend fun close() { socket.socket.sendClose(1000, "").await(); job.cancel() }
  }

  /**
   * Connects as a provider on the given route; the name "backend" in the query becomes the
   * endpoint's presentableName.
   */
  private suspend fun CoroutineScope.backend(ws: LocalWorkspace, route: UID) =
    Backend(this, ws.rpcSocket("kind=provider&route=${route.id}&name=backend"))

  /**
   * Works like RpcSocket.call but also sends a meta object and takes args as a list; frames
   * answering other ids are read and dropped while waiting.
   */
  private suspend fun RpcSocket.call(route: UID, service: String, method: String, args: List<JsonElement>, meta: JsonObject): JsonObject {
    val id = System.nanoTime()
    send(buildJsonObject {
      put("id", id); put("route", route.id); put("service", service); put("method", method); put("args", JsonArray(args)); put("meta", meta)
    })
    // The id went out as a JSON number, so its content is the same digits as the text of id.
    while (true) frames.receive().takeIf { it["id"]?.jsonPrimitive?.content == "$id" }?.let { return it }
  }

  /**
   * Finds the workspace's own endpoint as the single DispatchMarker whose endpoint is named
   * "workspace"; single throws if there is none or more than one.
   */
  private fun workspaceRoute() = byEntityType(DispatchMarker::class).single { it.topologyEndpoint.presentableName == "workspace" }.topologyEndpoint.route

  @Test
  fun `a WebSocket client reports user activity and follows the topology of the built-in services and of providers`() = withTestServer { ws ->
    providerReconnectTimeout = 1.seconds
    // lastSeenUTC starts at 0, so a positive value can only come from the activity report below.
    val user = change { new(UserEntity::class) { userId = UserId("u1"); clientId = "c1"; lastSeenUTC = 0 } }
    val client = ws.rpcSocket()
    val route = workspaceRoute()
    val report = client.call(route, "fleet.api.UserActivityApi", "reportUserActivity", JsonPrimitive("u1"))
    assertEquals(JsonObject(emptyMap()), report["result"])
    // The report updates lastSeenUTC asynchronously, so the value is polled rather than read once.
    eventually { user.lastSeenUTC > 0 }
    // A report for an unknown user still answers with only id and result, and creates no user
    // entity, as the next assert shows.
    val unknown = client.call(route, "fleet.api.UserActivityApi", "reportUserActivity", JsonPrimitive("nobody"))
    assertEquals(setOf("id", "result"), unknown.keys)
    assertEquals(listOf(user), byEntityType(UserEntity::class).toList())

    // The subscription gets its own socket because call discards frames that answer other ids, so
    // updates sharing the client's socket could be lost.
    val topology = ws.rpcSocket()
    // The subscription's first item describes the workspace's own provider, with its services
    // keyed by API name.
    val workspace = topology.call(route, "fleet.api.topology.TopologyApi", "subscribe")["item"]!!.jsonObject
    assertEquals("workspace", workspace["provider"]!!.jsonObject["presentableName"]!!.jsonPrimitive.content)
    val services = workspace["provider"]!!.jsonObject["services"]!!.jsonObject
    val builtIn = listOf("fleet.kernel.rebase.RemoteKernel", "fleet.api.workspace.CodeInsightGateway", "fleet.api.workspace.LogCollector",
                         "fleet.api.WorkspaceRootApi", "fleet.api.NetworkDisruptionApi", "fleet.api.workspace.document.UndoApi",
                         "fleet.api.topology.TopologyApi", "fleet.api.UserActivityApi")
    assertTrue(services.keys.containsAll(builtIn))
    assertEquals("\"workspace\"", services["fleet.api.workspace.LogCollector"]!!.jsonObject["meta"]!!.jsonObject["name"].toString())
    val health = ws.get("/health").body()
    // The health body must mention every built-in API as text.
    assertTrue(builtIn.all { it in health })

    // A provider on a fresh route reporting p1 is announced to the subscriber as a Put update
    // carrying the id p1.
    val backend = backend(ws, UID.random())
    backend.report("p1")
    val put = topology.frames.receive()["item"]!!.jsonObject
    assertEquals("fleet.api.topology.TopologyUpdate.Put" to "p1", put["type"]!!.jsonPrimitive.content to put["id"]!!.jsonPrimitive.content)
    eventually { "\"name\":\"p1\"" in ws.get("/health").body() }
    // With the one-second reconnect timeout, the Remove update for p1 follows the close quickly
    // and p1 leaves the health report.
    backend.close()
    assertEquals("""{"type":"fleet.api.topology.TopologyUpdate.Remove","id":"p1"}""", topology.frames.receive()["item"].toString())
    eventually { "\"name\":\"p1\"" !in ws.get("/health").body() }
  }

  @Test
  fun `a client keeps one connection entity per route across reconnects and while away, a provider's goes with it`() = withTestServer { ws ->
    val route = UID.random()
    val first = ws.rpcSocket("route=${route.id}&name=first")
    // Waits until the entity for the route exists and has a socket id set.
    val entity = waitForNotNull { lookupOne(ClientConnectionEntity::route, route)?.takeIf { it.socketId != null } }
    val firstSocket = entity.socketId
    assertEquals("first", entity.presentableName)
    // A second socket on the same route reuses the entity: its name and socketId switch to the
    // newer connection.
    val second = ws.rpcSocket("route=${route.id}&name=second")
    eventually { entity.presentableName == "second" }
    assertTrue(entity.socketId != null && entity.socketId != firstSocket)
    // Closing both sockets clears socketId but keeps the single entity, so a client coming back on
    // the route finds it again.
    first.socket.sendClose(1000, "").await()
    second.socket.sendClose(1000, "").await()
    eventually { entity.socketId == null }
    assertEquals(setOf(entity), lookup(ClientConnectionEntity::route, route))

    val providerRoute = UID.random()
    // A provider connection, unlike a client one, has its entity removed once its socket closes.
    val provider = ws.rpcSocket("kind=provider&route=${providerRoute.id}")
    waitForNotNull { lookupOne(ProviderConnectionEntity::route, providerRoute) }
    provider.socket.sendClose(1000, "").await()
    eventually { lookupOne(ProviderConnectionEntity::route, providerRoute) == null }
  }

  @Test
  fun `a provider's lists become host, provider and service entities, each later list applied as a difference`() = withTestServer { ws ->
    val route = UID.random()
    val backend = backend(ws, route)
    // Lists {a, b} and then {a, c}: b is removed, c is added, and a stays the same entity and is
    // not described again, so asked ends as a, b, c.
    backend.report("a", "b")
    val a = waitForNotNull { providerById(ProviderId("a"))?.takeIf { providerById(ProviderId("b")) != null } }
    // The endpoint takes its route and name from the connect query; endpointDescription's hostId
    // "remote" and each provider's servingHostId both become host entities.
    assertEquals(route to "backend", a.endpoint.route to a.endpoint.presentableName)
    assertEquals(listOf(ApiFqn("x.Api") to InstanceId("x#a")), a.services.map { it.apiFqn to it.serviceId })
    assertNotNull(HostEntity.hostIdAttr.entity(HostId("h-a")))
    assertNotNull(HostEntity.hostIdAttr.entity(HostId("remote")))
    backend.report("a", "c")
    eventually { providerById(ProviderId("c")) != null }
    assertNull(providerById(ProviderId("b")))
    assertEquals(a, providerById(ProviderId("a")))
    assertEquals(listOf("a", "b", "c"), backend.asked)
    backend.close()
  }

  @Test
  fun `a provider id already present is refused, and providers are kept while they reconnect in time, removed when not`() = withTestServer { ws ->
    providerReconnectTimeout = 2.seconds
    val route = UID.random()
    var backend = backend(ws, route)
    backend.report("a")
    val a = waitForNotNull { providerById(ProviderId("a")) }
    backend.close()
    // The connection entity goes at once on close, while the provider waits out the timeout.
    eventually { lookupOne(ProviderConnectionEntity::route, route) == null }
    delay(300)
    // Reconnecting on the same route 300 ms later and reporting a again, within the two-second
    // timeout, keeps the provider entity; three seconds later it is still the same one.
    backend = backend(ws, route)
    backend.report("a")
    delay(3000)
    assertEquals(a, providerById(ProviderId("a")))

    // A duplicate id is refused only with a message on standard error, so stderr is captured here
    // and restored in finally even when the wait times out.
    val err = ByteArrayOutputStream()
    val stderr = System.err
    System.setErr(PrintStream(err, true))
    val otherRoute = UID.random()
    val other = backend(ws, otherRoute)
    try {
      other.report("a")
      eventually { "Non-unique providerId a" in err.toString() }
    }
    finally {
      System.setErr(stderr)
    }
    // The refused report leaves a on its first route.
    assertEquals(route, providerById(ProviderId("a"))!!.endpoint.route)
    // A new id from another route still registers after the refusal.
    val third = backend(ws, UID.random())
    third.report("d")
    waitForNotNull { providerById(ProviderId("d")) }

    // Once all three close and the timeout runs out, a goes, and so do the endpoints of both
    // routes.
    listOf(other, backend, third).forEach { it.close() }
    eventually { providerById(ProviderId("a")) == null && lookupOne(TopologyEndpointEntity::route, otherRoute) == null }
    assertNull(lookupOne(TopologyEndpointEntity::route, route))
  }

  interface WhoApi : RemoteApi<Unit> { suspend fun who(): String }

  /**
   * Describes test.WhoApi with one method, who, returning a String; the dispatch lambda calls who
   * on the implementation, and the other lambda throws whenever it is called.
   */
  private val whoApi = descriptor<WhoApi>("test.WhoApi", { error("served only") }, listOf(signature("who", RemoteKind.Data(String.serializer()))),
                                          { impl, _, _ -> impl.who() })

  private object Who : WhoApi {
    // Answers with the calling user's client id when the call runs with a CallerUser in its
    // context, otherwise "nobody".
    override suspend fun who() = coroutineContext[CallerUser]?.user?.clientId ?: "nobody"
  }

  @Test
  fun `a marked endpoint is served through both locators, calls run as their user and get the server's clock back`() = withTestServer { ws ->
    val route = UID.random()
    // One transaction builds a dispatch-marked endpoint named plugin, registers Who under
    // test.WhoApi, and adds a second implementation of Who with instance id who#2 and API name
    // test.Bridged.
    change {
      new(UserEntity::class) { userId = UserId("u1"); clientId = "c1"; lastSeenUTC = 0 }
      val endpoint = new(TopologyEndpointEntity::class) { this.route = route; presentableName = "plugin"; runningOnHostId = HostId("local") }
      new(DispatchMarker::class) { topologyEndpoint = endpoint }
      val provider = endpoint.newServiceProvider("plugin", ProviderId("plugin"), null, null)
      provider.register(whoApi, Who)
      new(ImplementationContainer::class) {
        service = ServiceEntity2(InstanceId("who#2"), ApiFqn("test.Bridged"), JsonObject(emptyMap()), provider)
        impl = Implementation.Local(whoApi, Who)
      }
    }
    val client = ws.rpcSocket()
    suspend fun who(service: String, meta: String = "{}") =
      client.call(route, service, "who", emptyList(), Json.parseToJsonElement(meta).jsonObject)
    // A call sent with empty meta gets an answer with no meta field.
    assertEquals(setOf("id", "result"), who("test.WhoApi").keys)
    // The same implementation is reached by its instance id and by the bridged API name.
    assertEquals("nobody", who("who#2")["result"]!!.jsonPrimitive.content)
    assertEquals("nobody", who("test.Bridged")["result"]!!.jsonPrimitive.content)
    // UserId meta makes the call run as that user: u1 maps to client c1, while the unknown u2 runs
    // with no user.
    assertEquals("c1", who("test.WhoApi", """{"UserId": "u1"}""")["result"]!!.jsonPrimitive.content)
    assertEquals("nobody", who("test.WhoApi", """{"UserId": "u2"}""")["result"]!!.jsonPrimitive.content)
    // Sending an empty CompressedVectorClock brings back the server's clock, with one entry keyed
    // by the kernel id and a positive value.
    val clock = who("test.WhoApi", """{"CompressedVectorClock": {"clock": {}}}""")["meta"]!!.jsonObject["CompressedVectorClock"]!!.jsonObject["clock"]!!.jsonObject
    assertEquals(setOf(kernel().id.id), clock.keys)
    assertTrue(clock.values.single().jsonPrimitive.content.toLong() > 0)
  }

  @Test
  fun `the waiting list admits a guest once, denies the declined and those over 256, and revocation removes the user`() = withTestServer {
    fun request(client: String) =
      Authorizer.Request(client, Fingerprint("f-$client"), Json.encodeToJsonElement(Guest.serializer(), Guest("Guest $client", "1234")))
    // Two concurrent requests from client c1 share one admittance entity, and both resolve once it
    // is admitted.
    val verdict = async { WaitingListAuthorizer.authorize(request("c1")) }
    val again = async { WaitingListAuthorizer.authorize(request("c1")) }
    val admittance = waitForNotNull { lookupOne(AdmittanceEntity::clientId, "c1") }
    // The pending entry carries the name and code from the Guest payload and starts out not
    // admitted.
    assertEquals(Triple("Guest c1", "1234", false), Triple(admittance.readableUserName, admittance.code, admittance.admitted))
    // Admitting and creating the user in one change releases both waiting requests.
    change {
      new(UserEntity::class) { userId = UserId("u1"); clientId = "c1"; lastSeenUTC = 0 }
      admittance.admitted = true
    }
    val accepted = assertIs<Authorizer.Verdict.Accepted>(verdict.await())
    assertIs<Authorizer.Verdict.Accepted>(again.await())
    assertEquals(listOf(admittance), byEntityType(AdmittanceEntity::class).toList())
    // Deleting the admittance revokes the accepted client; running onRevoke then deletes the user
    // with that client id.
    val revocation = async { accepted.awaitRevocation() }
    change { admittance.delete() }
    revocation.await().onRevoke()
    assertNull(lookupOne(UserEntity::clientId, "c1"))

    // Deleting a pending entry before it is admitted answers Denied with the declined reason.
    val declined = async { WaitingListAuthorizer.authorize(request("c2")) }
    val pending = waitForNotNull { lookupOne(AdmittanceEntity::clientId, "c2") }
    change { pending.delete() }
    assertEquals("Host has declined your request", assertIs<Authorizer.Verdict.Denied>(declined.await()).reason)

    // With 256 waiting entries present, c3 still gets an entry, but c4, the request after it, is
    // denied at once without waiting.
    change {
      repeat(256) { new(AdmittanceEntity::class) { clientId = "x$it"; readableUserName = ""; code = ""; fingerprint = ""; admitted = false } }
    }
    val last = async { WaitingListAuthorizer.authorize(request("c3")) }
    waitForNotNull { lookupOne(AdmittanceEntity::clientId, "c3") }
    assertIs<Authorizer.Verdict.Denied>(WaitingListAuthorizer.authorize(request("c4")))
    // c3's request is never admitted, so it is cancelled to let the test end.
    last.cancel()
  }
}
