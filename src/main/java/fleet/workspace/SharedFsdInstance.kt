package fleet.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * A file-system daemon that runs in this process over the local disk, opened on [projectDirs].
 */
class SharedFsdInstance(val projectDirs: List<String>) {
  companion object {
    /**
     * The instance of a server started without a shared daemon: it opens nothing.
     */
    val None = SharedFsdInstance(emptyList())
  }
}

/**
 * Serves this daemon as the file system of [hostId] while [body] runs: each of its project
 * directories becomes a workspace root, unless one is open there already.
 */
suspend fun SharedFsdInstance?.withFsdInstanceServing(serverAddress: RealAddress, hostId: HostId, machineId: UID, body: suspend CoroutineScope.() -> Unit) {
  // A null instance and None both give no roots, so nothing is logged or changed.
  val roots = this?.projectDirs.orEmpty().map { FileAddress(hostId, ProtocolPath.of(it, Os.local())) }
  if (roots.isNotEmpty()) {
    LocalWorkspace.logger.info { "Serving file system of $hostId ($machineId) at ${serverAddress.host}:${serverAddress.port} on $roots" }
    change {
      // Directories already open as roots are skipped. Starting again on the same directories
      // therefore makes no duplicate roots.
      val open = byEntityType(SharedWorkspaceRootEntity::class).map { it.fileAddress }
      (roots - open.toSet()).forEach { root -> newShared(SharedWorkspaceRootEntity::class) { fileAddress = root } }
    }
  }
  // body runs in a child scope; this returns only once body and everything it launched are done.
  coroutineScope(body)
}
