package fleet.workspace

import fleet.kernel.Kernel
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope

/**
 * The running workspace handed to the server body: its kernel, the address it serves on and the
 * scope its RPC work runs in.
 */
class LocalWorkspace(val kernel: Kernel, val realAddress: RealAddress, val workspaceRpcScope: CoroutineScope) {
  companion object {
    /**
     * One logger shared by workspace start code; withFsdInstanceServing logs through it too.
     */
    val logger: KLogger = KLoggers.logger(LocalWorkspace::class)
  }
}
