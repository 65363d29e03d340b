/*
 * Helpers every server test builds on: a launcher-like coroutine context with its own kernel, a
 * bounded run of the workspace server on a free local port, an HTTP getter, an RPC WebSocket
 * client and a polling wait. withTestServer runs the test body inside the running server, and get
 * and rpcSocket reach it through realAddress. Incoming WebSocket messages pass through the
 * listener into an unlimited channel that tests and call read in order.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.currentShipPluginVersion
import fleet.dock.api.DockExit
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.fus.FusApiElement
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.NoFusApi
import fleet.kernel.Kernel
import fleet.rpc.core.Serialization
import fleet.util.UID
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletionStage
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The launcher's part: a fresh kernel and the context elements the start chain reads. */
fun launcherContext(extra: CoroutineContext = DockExit {}): CoroutineContext {
  // Each call makes a new temporary directory for LocalStorage, so tests do not share storage; the
  // Kernel is built from these elements and added after them.
  val launcher = Serialization() + FusApiElement(FusApiKind.Main, NoFusApi) + LocalStorage(Files.createTempDirectory("ws-test")) + extra
  return launcher + Kernel(launcher)
}

/**
 * Starts the workspace server on 127.0.0.1, any free port, the way the start does, and runs [body]
 * with it; the server stops when [body] returns.
 */
fun withTestServer(projectDirs: List<String> = emptyList(),
                   pluginsMode: PluginConfigResolutionMode = PluginConfigResolutionMode.Resolved(ResolvedPluginsConfig(currentShipPluginVersion(), emptyMap())),
                   context: CoroutineContext = launcherContext(),
                   body: suspend CoroutineScope.(LocalWorkspace) -> Unit) = runBlocking(context) {
  // The whole run, including start, body and shutdown, is capped at 90 seconds, and the timeout
  // fails the test.
  withTimeout(90.seconds) {
    // Port 0 lets the system choose a free port; the project directories are handed over in an
    // already completed deferred.
    withWorkspaceServerAndDispatcher(pluginsMode, false, "127.0.0.1", 0, CompletableDeferred(SharedFsdInstance(projectDirs)),
                                     HostId("local"), WorkspaceId(UID.random()), "test", "", ShipBundle("workspace"), body)
  }
}

/**
 * Redirects are never followed, so tests can read redirect responses and their headers; every
 * helper shares this one client.
 */
private val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()

suspend fun LocalWorkspace.get(path: String): HttpResponse<String> =
  http.sendAsync(HttpRequest.newBuilder(URI("http://127.0.0.1:${realAddress.port}$path")).build(), HttpResponse.BodyHandlers.ofString()).await()

/** A client of the server's RPC WebSocket: each frame it receives goes to [frames]. */
class RpcSocket(val socket: WebSocket, val frames: Channel<JsonObject>) {
  suspend fun send(frame: JsonObject) { socket.sendText(frame.toString(), true).await() }

  /** Sends one call and returns the first frame answering it. */
  suspend fun call(route: UID, service: String, method: String, vararg args: JsonElement): JsonObject {
    // The send time in nanoseconds serves as the call id; while waiting, frames with other ids are
    // received and dropped, subscription updates included.
    val id = System.nanoTime()
    send(buildJsonObject {
      put("id", id); put("route", route.id); put("service", service); put("method", method)
      put("args", kotlinx.serialization.json.JsonArray(args.toList()))
    })
    // Compares the JSON text of the id, which for a number is just its digits.
    while (true) frames.receive().takeIf { it["id"]?.toString() == id.toString() }?.let { return it }
  }
}

suspend fun LocalWorkspace.rpcSocket(query: String = ""): RpcSocket {
  // An unlimited channel means trySend from the listener never fails for lack of room, and the
  // socket's thread never waits on a test.
  val frames = Channel<JsonObject>(Channel.UNLIMITED)
  val listener = object : WebSocket.Listener {
    val text = StringBuilder()
    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
      // A message may arrive in several parts; parts are joined until the last, then parsed as one
      // JSON object.
      text.append(data)
      if (last) frames.trySend(Json.parseToJsonElement(text.toString()).jsonObject).also { text.clear() }
      // The Java WebSocket delivers one more message per request, so without this no frame would
      // arrive after the first.
      webSocket.request(1)
      // Returning null lets the socket reuse the data at once, which is fine because it has
      // already been copied into text.
      return null
    }
  }
  // The query picks the connection's kind, route and name.
  val socket = http.newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:${realAddress.port}/rpc?$query"), listener).await()
  return RpcSocket(socket, frames)
}

/** Suspends until [condition] holds, checking every 50 ms for at most 20 s. */
suspend fun eventually(condition: suspend () -> Boolean) = withTimeout(20.seconds) {
  // Checks at once, then every 50 ms; if 20 seconds pass first, the timeout fails the caller.
  while (!condition()) kotlinx.coroutines.delay(50)
}
