/*
 * Builds a block that creates a LocalWorkspace from kernel(), the real address and the RPC scope,
 * then runs body with it.
 */
package fleet.workspace

import fleet.kernel.kernel
import kotlinx.coroutines.CoroutineScope

internal fun kernelWorkspaceBlock(
  body: suspend CoroutineScope.(LocalWorkspace) -> Unit,
  realAddress: RealAddress,
  workspaceRpcScope: CoroutineScope
): suspend CoroutineScope.() -> Unit = {
  val workspace = LocalWorkspace(kernel(), realAddress, workspaceRpcScope)
  body(workspace)
}
