// Stand-in for the platform's RPC contract (fleet.rpc): holds only what src/main calls.
package fleet.rpc

import kotlinx.serialization.KSerializer
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

annotation class Rpc

interface RemoteApi<M>

interface RemoteApiDescriptor<T : RemoteApi<*>> {
  suspend fun call(impl: T, methodName: String, args: Array<Any?>): Any?
  fun getSignature(methodName: String): RpcSignature
  fun clientStub(proxy: (String, Array<Any?>, Continuation<Any?>) -> Any?): T
  val apiFqn: String
}

class RpcSignature(val name: String, val parameters: Array<ParameterDescriptor>, val returnType: RemoteKind)

class ParameterDescriptor(val name: String, val kind: RemoteKind)

sealed class RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind()
  class Flow(val elementKind: RemoteKind, val nullable: Boolean) : RemoteKind()
}

/** The `<T>RemoteApiDescriptorImpl` object next to [T], or else [T]'s companion when that is a descriptor. */
@Suppress("UNCHECKED_CAST")
inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> =
  descriptorOf(T::class.java) as RemoteApiDescriptor<T>

@PublishedApi
internal fun descriptorOf(api: Class<*>): RemoteApiDescriptor<*> =
  runCatching { Class.forName(api.name + "RemoteApiDescriptorImpl").getField("INSTANCE").get(null) }
    .getOrElse { runCatching { api.getField("Companion").get(null) }.getOrNull() }
    as? RemoteApiDescriptor<*> ?: error("no RemoteApiDescriptor for ${api.name}")

internal typealias Closure = (String, Array<Any?>, Continuation<Any?>) -> Any?

/** Builds the descriptor of one of the platform's API interfaces (what generated code does for the project's). */
internal fun <T : RemoteApi<*>> descriptor(
  apiFqn: String,
  stub: (Closure) -> T,
  signatures: List<RpcSignature> = emptyList(),
  call: suspend (T, String, Array<Any?>) -> Any? = { _, m, _ -> error("$apiFqn does not have method $m") },
): RemoteApiDescriptor<T> = object : RemoteApiDescriptor<T> {
  override val apiFqn = apiFqn
  override suspend fun call(impl: T, methodName: String, args: Array<Any?>) = call(impl, methodName, args)
  override fun getSignature(methodName: String) =
    signatures.firstOrNull { it.name == methodName } ?: error("$apiFqn has no method $methodName that crosses JSON")
  override fun clientStub(proxy: Closure): T = stub(proxy)
}

internal fun signature(name: String, returns: RemoteKind, vararg parameters: Pair<String, RemoteKind>) =
  RpcSignature(name, parameters.map { (n, k) -> ParameterDescriptor(n, k) }.toTypedArray(), returns)

/** A client stub's call: hands the caller's continuation to the proxy, as generated stubs do. */
internal suspend fun Closure.remote(method: String, vararg args: Any?): Any? =
  suspendCoroutineUninterceptedOrReturn { c -> this(method, arrayOf(*args), c) }
