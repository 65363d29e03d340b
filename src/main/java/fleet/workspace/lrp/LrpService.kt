/*
 * Each extension suspends until LongRunningTaskRunner.lookup finds a runner for the task's hostId,
 * then passes the task id to that runner's lrpApi; wait also runs its lookup and status collection
 * inside durable.
 */
package fleet.workspace.lrp

import fleet.api.ExitStatus
import fleet.api.ioException
import fleet.api.lrp.LrpTaskStatus
import fleet.api.lrp.Stdio
import fleet.common.lrp.LrpTask
import fleet.kernel.waitForNotNull
import fleet.rpc.client.durable
import fleet.util.async.firstNotNull

suspend fun LrpTask.wait(): ExitStatus =
  durable {
    val lrpService = waitForNotNull { LongRunningTaskRunner.lookup(hostId) }
    // A missing status flow means the task no longer exists
    lrpService.lrpApi.processStatuses(id)?.firstNotNull { status ->
      when (status) {
        is LrpTaskStatus.Completed -> status.exitStatus
        is LrpTaskStatus.Failed -> throw ioException(status.error)
        else -> null
      }
    } ?: error("task was deleted")
  }

suspend fun LrpTask.terminate() {
  val lrpService = waitForNotNull { LongRunningTaskRunner.lookup(hostId) }
  lrpService.lrpApi.terminate(id)
}

suspend fun LrpTask.attachIo(stdio: Stdio) {
  val lrpService = waitForNotNull { LongRunningTaskRunner.lookup(hostId) }
  lrpService.lrpApi.attachIo(id, stdio)
}
