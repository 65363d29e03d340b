// Stand-in for the platform's RPC server (fleet.rpc.server): holds only what src/main calls.
package fleet.rpc.server

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.IRpcClient
import fleet.rpc.client.RequestInterceptor
import fleet.rpc.core.*
import fleet.util.UID
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds

interface RpcExecutorMiddleware {
  suspend fun execute(request: RpcMessage.CallRequest, execute: suspend (RpcMessage.CallRequest) -> RpcMessage): RpcMessage
}

/** The left middleware runs outside the right one. */
operator fun RpcExecutorMiddleware.plus(other: RpcExecutorMiddleware): RpcExecutorMiddleware {
  val outer = this
  return object : RpcExecutorMiddleware {
    override suspend fun execute(request: RpcMessage.CallRequest, execute: suspend (RpcMessage.CallRequest) -> RpcMessage) =
      outer.execute(request) { other.execute(it, execute) }
  }
}

fun interface RpcServiceLocator {
  fun resolve(serviceId: InstanceId): ServiceImplementation?
}

infix fun RpcServiceLocator.then(other: RpcServiceLocator) = RpcServiceLocator { resolve(it) ?: other.resolve(it) }

class ServiceImplementation(val remoteApiDescriptor: RemoteApiDescriptor<*>, val instance: Any)

/**
 * What a route does with a call: a served route runs it here ([locator] finds its services),
 * a socket's route sends it to the peer.
 */
class RouteBinding(
  val locator: RpcServiceLocator?,
  val serialization: () -> Serialization?,
  val handle: suspend (RpcMessage.CallRequest) -> RpcMessage,
)

interface RequestDispatcher {
  val connections: ActiveConnections
  fun bind(route: UID, binding: RouteBinding): DisposableHandle

  /** The binding of [route]; waits a while, since serving jobs bind their routes after the server starts. */
  suspend fun binding(route: UID): RouteBinding?

  suspend fun dispatch(request: RpcMessage.CallRequest): RpcMessage =
    binding(request.route)?.handle?.invoke(request)
    ?: RpcMessage.CallFailure(IllegalStateException("no route ${request.route}"))
}

class ServerRequestDispatcher(override val connections: ActiveConnections) : RequestDispatcher {
  private val routes = MutableStateFlow<Map<UID, RouteBinding>>(emptyMap())

  override fun bind(route: UID, binding: RouteBinding): DisposableHandle {
    routes.update { it + (route to binding) }
    return DisposableHandle { routes.update { if (it[route] === binding) it - route else it } }
  }

  override suspend fun binding(route: UID): RouteBinding? =
    routes.value[route] ?: withTimeoutOrNull(10.seconds) { routes.mapNotNull { it[route] }.first() }
}

/** Serves [route] until cancelled; calls run in the caller's context, through [middleware]. */
suspend fun serveRpc(
  dispatcher: RequestDispatcher,
  route: UID,
  serialization: () -> Serialization,
  locator: RpcServiceLocator,
  middleware: RpcExecutorMiddleware,
) {
  val context = coroutineContext.minusKey(Job)
  val handle = dispatcher.bind(route, RouteBinding(locator, serialization) { request ->
    withContext(context) { middleware.execute(request) { execute(locator, it, context) } }
  })
  try {
    awaitCancellation()
  }
  finally {
    handle.dispose()
  }
}

@Suppress("UNCHECKED_CAST")
private suspend fun execute(locator: RpcServiceLocator, request: RpcMessage.CallRequest, context: CoroutineContext): RpcMessage =
  try {
    val impl = locator.resolve(request.service) ?: error("no service ${request.service.id} at route ${request.route}")
    val result = (impl.remoteApiDescriptor as RemoteApiDescriptor<RemoteApi<*>>)
      .call(impl.instance as RemoteApi<*>, request.method, request.args)
    // a returned flow is collected by the caller, yet runs here, where the service's context is
    RpcMessage.CallResult(if (result is Flow<*>) result.flowOn(context) else result)
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    RpcMessage.CallFailure(e)
  }

/** A client that calls [dispatcher] directly, each request passing [interceptor] first. */
suspend fun <T> withDirectRpcClient(
  dispatcher: RequestDispatcher,
  serialization: () -> Serialization,
  interceptor: RequestInterceptor,
  body: suspend CoroutineScope.(IRpcClient) -> T,
): T {
  val client = object : IRpcClient {
    override suspend fun call(request: RpcMessage.CallRequest): Any? =
      when (val answer = withContext(serialization()) { interceptor.intercept(request, dispatcher::dispatch) }) {
        is RpcMessage.CallResult -> answer.result
        is RpcMessage.CallFailure -> throw answer.error
        is RpcMessage.CallRequest -> error("a call answered with a call")
      }
  }
  return coroutineScope { body(client) }
}
