// Stand-in for the platform's long-running-process API (fleet.api.lrp): holds only what src/main calls.
package fleet.api.lrp

import fleet.api.ExitStatus
import fleet.api.IOError
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.descriptor
import fleet.rpc.remote
import fleet.rpc.signature
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

@Serializable
sealed class LrpTaskStatus {
  @Serializable data object Running : LrpTaskStatus()
  @Serializable data class Completed(val exitStatus: ExitStatus) : LrpTaskStatus()
  @Serializable data class Failed(val error: IOError) : LrpTaskStatus()
}

@Serializable
data class Stdio(val stdin: Boolean, val stdout: Boolean, val stderr: Boolean)

interface LrpApi : RemoteApi<Unit> {
  /** The task's statuses, or null when there is no such task. */
  suspend fun processStatuses(id: String): Flow<LrpTaskStatus>?
  suspend fun terminate(id: String)
  suspend fun attachIo(id: String, stdio: Stdio)
}

@Suppress("UNCHECKED_CAST")
object LrpApiRemoteApiDescriptorImpl : RemoteApiDescriptor<LrpApi> by descriptor(
  "fleet.api.lrp.LrpApi",
  { p ->
    object : LrpApi {
      override suspend fun processStatuses(id: String) = p.remote("processStatuses", id) as Flow<LrpTaskStatus>?
      override suspend fun terminate(id: String) { p.remote("terminate", id) }
      override suspend fun attachIo(id: String, stdio: Stdio) { p.remote("attachIo", id, stdio) }
    }
  },
  listOf(
    signature("processStatuses", RemoteKind.Flow(RemoteKind.Data(LrpTaskStatus.serializer()), true), "id" to RemoteKind.Data(String.serializer())),
    signature("terminate", RemoteKind.Data(Unit.serializer()), "id" to RemoteKind.Data(String.serializer())),
    signature("attachIo", RemoteKind.Data(Unit.serializer()), "id" to RemoteKind.Data(String.serializer()), "stdio" to RemoteKind.Data(Stdio.serializer())),
  ),
  { impl, method, args ->
    when (method) {
      "processStatuses" -> impl.processStatuses(args[0] as String)
      "terminate" -> impl.terminate(args[0] as String)
      "attachIo" -> impl.attachIo(args[0] as String, args[1] as Stdio)
      else -> error("fleet.api.lrp.LrpApi does not have method $method")
    }
  },
)
