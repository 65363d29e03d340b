/*
 * Builds a block that ignores its Job argument and runs the autosaver block, which is built once
 * up front, under withSupervisor.
 */
package fleet.workspace

import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun supervisorBlock(
  body: suspend CoroutineScope.(LocalWorkspace) -> Unit,
  realAddress: RealAddress
): suspend CoroutineScope.(Job) -> Unit {
  val autosaverBlock = documentAutosaverBlock(body, realAddress)
  return {
    withSupervisor(autosaverBlock)
  }
}
