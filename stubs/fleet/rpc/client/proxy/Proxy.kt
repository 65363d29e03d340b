// Stand-in for the platform's RPC proxies (fleet.rpc.client.proxy): holds only what src/main calls.
package fleet.rpc.client.proxy

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

typealias ProxyClosure = (String, Array<Any?>, Continuation<Any?>) -> Any?

fun interface InvocationHandlerFactory<T> {
  fun handler(route: UID, service: InstanceId, descriptor: RemoteApiDescriptor<*>): T
}

interface ServiceProxy {
  fun <T : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<T>, route: UID, service: InstanceId): T
}

fun InvocationHandlerFactory<ProxyClosure>.serviceProxy(): ServiceProxy {
  val factory = this
  return object : ServiceProxy {
    override fun <T : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<T>, route: UID, service: InstanceId): T =
      descriptor.clientStub(factory.handler(route, service, descriptor))
  }
}

/** Makes one stub per (api, route, service). */
fun ServiceProxy.caching(): ServiceProxy {
  val inner = this
  val stubs = ConcurrentHashMap<Triple<String, UID, InstanceId>, Any>()
  return object : ServiceProxy {
    @Suppress("UNCHECKED_CAST")
    override fun <T : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<T>, route: UID, service: InstanceId): T =
      stubs.getOrPut(Triple(descriptor.apiFqn, route, service)) { inner.proxy(descriptor, route, service) } as T
  }
}

/** Tracing spans are not kept here. */
fun <T> InvocationHandlerFactory<T>.tracing(): InvocationHandlerFactory<T> = this

class ServiceProxyElement(val proxy: ServiceProxy) : AbstractCoroutineContextElement(ServiceProxyElement) {
  companion object Key : CoroutineContext.Key<ServiceProxyElement>
}

fun ServiceProxy.asContextElement(): CoroutineContext.Element = ServiceProxyElement(this)
