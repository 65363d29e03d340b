// Stand-in for the platform's RPC WebSocket endpoint (fleet.rpc.server.ktor): holds only what src/main calls.
package fleet.rpc.server.ktor

import fleet.rpc.RemoteKind
import fleet.rpc.client.RpcConnectionLost
import fleet.rpc.core.*
import fleet.rpc.server.*
import fleet.util.UID
import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.*
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.*
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext

/**
 * `/rpc`: one JSON text frame per call, `{"id", "route", "service", "method", "args", "meta"?}`, answered with
 * `{"id", "result"}`, or `{"id", "item"}` per flow element then `{"id", "complete": true}` (with the result's "meta" if any),
 * or `{"id", "error"}`;
 * `{"id", "cancel": true}` stops a call. Values are written with the serializers of the service's descriptor.
 * The socket's own route (query `route`, else a new one) is bound for the length of the connection: the server's
 * calls to it go out as frames of the same shape. Query `kind=provider` connects a provider, `name` names it.
 */
fun Route.rpcEndpoint(dispatcher: RequestDispatcher) {
  webSocket("/rpc") {
    val query = call.request.queryParameters
    val kind = if (query["kind"].equals("provider", ignoreCase = true)) EndpointKind.Provider else EndpointKind.Client
    val route = query["route"]?.let(::UID) ?: UID.random()
    val socketId = UID.random().id
    val socket = RpcSocket(this, dispatcher)
    val binding = dispatcher.bind(route, RouteBinding(null, { null }, socket::call))
    dispatcher.connections.connected(ActiveConnections.Update.Connected(kind, route, socketId, query["name"] ?: "$kind $route"))
    try {
      socket.run()
    }
    finally {
      binding.dispose()
      dispatcher.connections.disconnected(socketId)
    }
  }
}

private class RpcSocket(private val session: DefaultWebSocketServerSession, private val dispatcher: RequestDispatcher) {
  private val served = ConcurrentHashMap<JsonElement, Job>()
  private val pending = ConcurrentHashMap<Long, Channel<JsonObject>>()
  private val ids = AtomicLong()

  private suspend fun send(vararg fields: Pair<String, JsonElement>) =
    session.outgoing.send(Frame.Text(JsonObject(mapOf(*fields)).toString()))

  suspend fun run() = coroutineScope {
    try {
      for (frame in session.incoming) {
        val message = (frame as? Frame.Text)?.let { runCatching { Json.parseToJsonElement(it.readText()) }.getOrNull() } as? JsonObject
        val id = message?.get("id") ?: continue
        when {
          "method" in message -> launch(start = CoroutineStart.LAZY) { serve(id, message) }
            .also { job -> served[id] = job; job.invokeOnCompletion { served.remove(id, job) } }.start()
          "cancel" in message -> served[id]?.cancel()
          else -> runCatching { pending[id.jsonPrimitive.long] }.getOrNull()?.trySend(message)
        }
      }
    }
    finally {
      coroutineContext.cancelChildren()
      pending.values.forEach { it.close(RpcConnectionLost("connection closed")) }
    }
  }

  /** A call from the socket to a service served here. */
  private suspend fun serve(id: JsonElement, message: JsonObject) {
    try {
      val route = UID(message.string("route"))
      val service = InstanceId(message.string("service"))
      val method = message.string("method")
      val binding = dispatcher.binding(route) ?: error("no route $route")
      val descriptor = binding.locator?.resolve(service)?.remoteApiDescriptor ?: error("no service ${service.id} at route $route")
      val signature = descriptor.getSignature(method)
      val json = binding.serialization()?.json ?: Json
      val args = message["args"]?.jsonArray ?: JsonArray(emptyList())
      val values = signature.parameters.mapIndexed { i, p -> json.decode(p.kind, args.getOrElse(i) { JsonNull }) }
      val meta = (message["meta"] as? JsonObject) ?: emptyMap()
      val request = RpcMessage.CallRequest(route, service, method, values.toTypedArray(), meta, descriptor)
      when (val answer = binding.handle(request)) {
        is RpcMessage.CallResult -> {
          val result = answer.result
          val kind = signature.returnType
          val meta = if (answer.meta.isEmpty()) emptyArray() else arrayOf("meta" to JsonObject(answer.meta))
          if (kind is RemoteKind.Flow && result is Flow<*>) {
            result.collect { send("id" to id, "item" to json.encode(kind.elementKind, it)) }
            send("id" to id, "complete" to JsonPrimitive(true), *meta)
          }
          else send("id" to id, "result" to json.encode(kind, result), *meta)
        }
        is RpcMessage.CallFailure -> throw answer.error
        is RpcMessage.CallRequest -> error("a call answered with a call")
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      send("id" to id, "error" to JsonPrimitive(e.message ?: e.toString()))
    }
  }

  /** A call from here to a service the socket's peer serves. */
  suspend fun call(request: RpcMessage.CallRequest): RpcMessage = try {
    val signature = (request.descriptor ?: error("no descriptor for ${request.method}")).getSignature(request.method)
    val json = coroutineContext[Serialization]?.json ?: Json
    val args = JsonArray(signature.parameters.mapIndexed { i, p -> json.encode(p.kind, request.args[i]) })
    val frame = arrayOf("route" to JsonPrimitive(request.route.id), "service" to JsonPrimitive(request.service.id),
                        "method" to JsonPrimitive(request.method), "args" to args, "meta" to JsonObject(request.meta))
    when (val kind = signature.returnType) {
      is RemoteKind.Flow -> {
        val frames = flow { exchange(frame) { answers -> for (answer in answers) { emit(answer); if ("item" !in answer) return@exchange } } }
        // A null flow is answered with `result: null`, so a nullable flow's first frame is awaited before the call returns.
        val open = if (kind.nullable) frames.produceIn(session) else null
        val first = open?.receive()
        RpcMessage.CallResult(if (first?.get("result") is JsonNull) null
                              else (if (open == null) frames else flow { emit(first!!); emitAll(open) })
                                .takeWhile { "item" in it.checked() }.map { json.decode(kind.elementKind, it["item"]!!) })
      }
      is RemoteKind.Data -> RpcMessage.CallResult(exchange(frame) { json.decode(kind, it.receive().checked()["result"] ?: JsonNull) })
    }
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    RpcMessage.CallFailure(e)
  }

  private suspend fun <R> exchange(frame: Array<Pair<String, JsonElement>>, answers: suspend (ReceiveChannel<JsonObject>) -> R): R {
    val id = ids.incrementAndGet()
    val channel = Channel<JsonObject>(Channel.UNLIMITED)
    pending[id] = channel
    var done = false
    try {
      send("id" to JsonPrimitive(id), *frame)
      return answers(channel).also { done = true }
    }
    finally {
      pending.remove(id)
      if (!done) session.outgoing.trySend(Frame.Text(JsonObject(mapOf("id" to JsonPrimitive(id), "cancel" to JsonPrimitive(true))).toString()))
    }
  }
}

private fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.content ?: error("missing \"$key\"")

private fun JsonObject.checked() = apply { get("error")?.let { throw IllegalStateException(it.jsonPrimitive.content) } }

/** Flows cross JSON as arrays when they are arguments, and as item frames when they are results. */
@Suppress("UNCHECKED_CAST")
private suspend fun Json.encode(kind: RemoteKind, value: Any?): JsonElement = when {
  kind is RemoteKind.Data -> encodeToJsonElement(kind.serializer as KSerializer<Any?>, value)
  value == null -> JsonNull
  else -> JsonArray((value as Flow<Any?>).toList().map { encode((kind as RemoteKind.Flow).elementKind, it) })
}

private fun Json.decode(kind: RemoteKind, element: JsonElement): Any? = when {
  kind is RemoteKind.Data -> decodeFromJsonElement(kind.serializer, element)
  element is JsonNull -> null
  else -> element.jsonArray.map { decode((kind as RemoteKind.Flow).elementKind, it) }.asFlow()
}
