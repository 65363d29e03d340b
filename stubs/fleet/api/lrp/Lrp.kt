// Stand-in for the platform's long-running-process API (fleet.api.lrp): holds only what src/main calls.
package fleet.api.lrp

import fleet.api.ExitStatus
import fleet.api.IOError
import fleet.rpc.RemoteApi
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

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
