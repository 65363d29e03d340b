/*
 * Returns a block that takes the workspace RPC scope and passes the kernel workspace block built
 * from it to withDocumentAutosaver.
 */
package fleet.workspace

import kotlinx.coroutines.CoroutineScope

internal fun documentAutosaverBlock(
  body: suspend CoroutineScope.(LocalWorkspace) -> Unit,
  realAddress: RealAddress
): suspend CoroutineScope.(CoroutineScope) -> Unit = { workspaceRpcScope ->
  withDocumentAutosaver(kernelWorkspaceBlock(body, realAddress, workspaceRpcScope))
}
