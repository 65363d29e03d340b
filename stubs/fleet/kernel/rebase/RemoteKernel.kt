// Stand-in for the platform's remote kernel service (fleet.kernel.rebase): holds only what src/main calls.
package fleet.kernel.rebase

import fleet.kernel.Kernel
import fleet.kernel.plugins.PluginScope
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RpcSignature
import fleet.rpc.core.Serialization
import kotlin.coroutines.Continuation
import kotlin.reflect.KClass

/** The instruction types a kernel accepts from remote peers. */
class InstructionSet(val instructions: List<KClass<*>>)

class InstructionDecoder(val instructionSet: InstructionSet)

fun InstructionSet.decoder(): InstructionDecoder = InstructionDecoder(this)

/** Kernel synchronisation for remote peers. Peers are other programs; the project calls no method. */
interface RemoteKernel : RemoteApi<Unit>

class RemoteKernelImpl(
  val kernel: Kernel,
  val pluginScope: PluginScope,
  val decoder: InstructionDecoder,
  val serialization: Serialization,
) : RemoteKernel

/** Found by `remoteApiDescriptor<RemoteKernel>()`; the API has no methods to call. */
object RemoteKernelRemoteApiDescriptorImpl : RemoteApiDescriptor<RemoteKernel> {
  override val apiFqn: String = "fleet.kernel.rebase.RemoteKernel"

  override suspend fun call(impl: RemoteKernel, methodName: String, args: Array<Any?>): Any? =
    throw IllegalArgumentException("$apiFqn has no method $methodName")

  override fun getSignature(methodName: String): RpcSignature = throw IllegalArgumentException("$apiFqn has no method $methodName")

  override fun clientStub(proxy: (String, Array<Any?>, Continuation<Any?>) -> Any?): RemoteKernel = object : RemoteKernel {}
}
