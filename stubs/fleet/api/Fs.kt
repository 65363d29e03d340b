// Stand-in for the platform's file-system daemon API (fleet.api): holds only what src/main calls.
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** Host-specific attributes (permissions and the like), kept so they survive a delete and re-create. */
@Serializable
data class NativeFileAttributes(val attributes: Map<String, String> = emptyMap())

@Serializable
data class FileAttributes(val isDirectory: Boolean, val nativeAttributes: NativeFileAttributes? = null)

interface FsApi {
  suspend fun stat(path: ProtocolPath): RpcResult<FileAttributes, IOError>
  suspend fun readBytes(path: ProtocolPath): RpcResult<ByteArray, IOError>
  suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError>
  suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<List<ProtocolPath>, IOError>
  suspend fun writeFileAttributes(path: ProtocolPath, followLinks: Boolean, attributes: NativeFileAttributes): RpcResult<Unit, IOError>
  suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, mode: OpenMode): RpcResult<Unit, IOError>
}

suspend fun FsApi.fileAttributes(path: ProtocolPath): RpcResult<FileAttributes, IOError> = stat(path)

/** Hands [bytes] to [write] as the stream of blobs a daemon write takes. */
suspend fun <R> FsApi.adaptWrite(bytes: ByteArray, write: suspend (content: ReceiveChannel<Blob>) -> R): R {
  val content = Channel<Blob>(1)
  content.send(Blob(bytes))
  content.close()
  return write(content)
}

@Serializable
data class ScanTimestamp(val value: Long)

/** What a scan of a project root reports: its files, the end of the first pass, then changes. */
@Serializable
sealed class Update {
  abstract val path: ProtocolPath
  abstract val timestamp: ScanTimestamp

  @Serializable data class New(override val path: ProtocolPath, override val timestamp: ScanTimestamp) : Update()
  @Serializable data class Changed(override val path: ProtocolPath, override val timestamp: ScanTimestamp) : Update()
  @Serializable data class Deleted(override val path: ProtocolPath, override val timestamp: ScanTimestamp) : Update()
  @Serializable data class ScanFinished(override val path: ProtocolPath, override val timestamp: ScanTimestamp) : Update()
}

interface ScanApi {
  /** Updates after [since], or the whole root first when it is null. */
  suspend fun scan(projectRootId: ProjectRootId, since: ScanTimestamp?): Flow<Update>
}

interface ExecApi {
  val os: Os
}

/** The daemon runs on this machine, so its environment is this process's. */
@Suppress("UnusedReceiverParameter")
suspend fun ExecApi.getEnvironment(): Map<String, String> = System.getenv()
