/*
 * Runs an embedded Ktor CIO server that carries RPC over WebSockets plus a set of HTTP GET routes.
 * ServerEngineConfig is the module function the engine calls to install plugins and routes, and
 * withServerEngine owns the engine's lifetime around a caller's block. Every response gets a
 * wildcard cross-origin header.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.kernel.waitForNotNull
import fleet.rpc.server.RequestDispatcher
import fleet.rpc.server.ktor.rpcEndpoint
import fleet.workspace.health.WorkspaceMetadata
import fleet.workspace.health.workspaceInfo
import fleet.workspace.usage.UsageInfo
import fleet.workspace.usage.usageInfo
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.call
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Implements the function type so an instance can be passed directly as the engine's module.
 */
private class ServerEngineConfig(
  private val crossOriginPlugin: ApplicationPlugin<Unit>,
  private val handler: RequestDispatcher,
) : (Application) -> Unit {
  override fun invoke(application: Application) {
    application.apply {
      install(crossOriginPlugin)
      // WebSockets is installed before routing, so it is in place when the RPC endpoint is
      // registered.
      install(WebSockets, webSocketsConfig)
      routing {
        rpcEndpoint(handler)
        get("/", rootRoute())
        get("/version", versionRoute())
        get("/url", urlRoute())
        get("/stats", statsRoute())
        get("/health", healthRoute())
        get("/info") {
          // The type is non-null, so this request stays open until workspace metadata becomes
          // available.
          val info: WorkspaceMetadata = waitForNotNull(::workspaceInfo)
          call.respondText(Json.encodeToString(info), ContentType.Application.Json)
        }
        get("/usage") {
          val usage: UsageInfo = usageInfo()
          call.respondText(Json.encodeToString(usage), ContentType.Application.Json)
        }
        get("/git") {
          // The redirect lands on the plugin route below with key "git", so it works only if an
          // endpoint is registered under that key.
          call.respondRedirect("/plugins/git")
        }
        // Dispatches to the endpoint registered under the given key, if any
        get("/plugins/{key}") {
          // A missing key parameter, an unknown key or a null respond property all leave endpoint
          // null, and each of those cases answers 404.
          val endpoint = call.parameters["key"]?.let { key ->
            lookupOne(ServerEndpointEntity::endpoint, key)?.respond?.invoke()
          }
          if (endpoint != null) {
            endpoint.respond(call)
          } else {
            call.respond(HttpStatusCode.NotFound)
          }
        }
      }
    }
  }
}

/**
 * Lets pages served from other origins call the server.
 */
private val crossOriginPlugin = createApplicationPlugin("CrossOrigin") {
  onCall { call -> call.response.headers.append("Access-Control-Allow-Origin", "*") }
}

/**
 * Serves HTTP and RPC on [host]:[port] while [body] runs; port 0 takes any free port.
 */
internal suspend fun withServerEngine(host: String, port: Int, requestDispatcher: RequestDispatcher, body: suspend ApplicationEngine.() -> Unit) {
  val engine = embeddedServer(CIO, host = host, port = port, module = ServerEngineConfig(crossOriginPlugin, requestDispatcher))
  // With wait = false, start returns at once, so body runs while the server handles requests.
  engine.start(wait = false)
  try {
    engine.body()
  }
  finally {
    // NonCancellable lets the stop finish even when body ended through cancellation.
    withContext(NonCancellable) { stopEngine(engine) }
  }
}
