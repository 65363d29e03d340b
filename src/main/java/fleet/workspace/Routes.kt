/*
 * Builds the HTTP side of the workspace server: each route function returns a Ktor pipeline
 * interceptor that answers one call with plain text or JSON, and webSocketsConfig sets how RPC
 * sockets are kept alive. The handlers keep no state of their own. Those that report values read
 * them from the workspace database, the ship version or healthInfo when the request arrives, so
 * repeated calls follow the current state.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.currentWorkspaceOrDie
import fleet.common.document.DocumentEntity
import fleet.common.plugins.currentShipPluginVersion
import fleet.common.topology.ClientConnectionEntity
import fleet.common.topology.ProviderConnectionEntity
import fleet.workspace.health.healthInfo
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.util.pipeline.PipelineInterceptor
import java.time.Duration
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * WebSocket (RPC) connections are pinged, and dropped when they stay silent.
 */
internal val webSocketsConfig: WebSockets.WebSocketOptions.() -> Unit = {
  pingPeriod = Duration.ofSeconds(15)
  timeout = Duration.ofSeconds(60)
  maxFrameSize = Long.MAX_VALUE
}

/**
 * Answers every request with the same fixed text, whatever the path's parameters or headers.
 */
internal fun rootRoute(): PipelineInterceptor<Unit, ApplicationCall> = {
  call.respondText("Workspace Server")
}

/**
 * The version of the running ship.
 */
internal fun versionRoute(): PipelineInterceptor<Unit, ApplicationCall> = {
  call.respondText(currentShipPluginVersion().value)
}

/**
 * Where the workspace server listens, as recorded on the workspace entity.
 */
internal fun urlRoute(): PipelineInterceptor<Unit, ApplicationCall> = {
  val workspace = currentWorkspaceOrDie()
  val port = workspace.port
  if (port == null) call.respondText("The workspace server is not listening yet", status = HttpStatusCode.ServiceUnavailable)
  else call.respondText("http://${workspace.host}:$port")
}

/**
 * How many clients and providers are connected and how many documents are open.
 */
internal fun statsRoute(): PipelineInterceptor<Unit, ApplicationCall> = {
  val stats = buildJsonObject {
    // Only client connections whose socketId is set count, so with three client entities of which
    // one has a null socketId this reports 2; providers and documents count every entity of their
    // type.
    put("clients", byEntityType(ClientConnectionEntity::class).count { it.socketId != null })
    put("providers", byEntityType(ProviderConnectionEntity::class).size)
    put("documents", byEntityType(DocumentEntity::class).size)
  }
  call.respondText(stats.toString(), ContentType.Application.Json)
}

/**
 * The JSON shape is whatever healthInfo returns, encoded with the default Json settings.
 */
internal fun healthRoute(): PipelineInterceptor<Unit, ApplicationCall> = {
  call.respondText(Json.encodeToString(healthInfo()), ContentType.Application.Json)
}
