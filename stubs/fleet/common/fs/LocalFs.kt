// Stand-in for the platform's file-system daemon (fleet.common.fs): holds only what src/main calls.
package fleet.common.fs

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.*
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.api.workspace.document.DeletedContent
import fleet.api.workspace.document.FsApiWithHistory
import fleet.common.WorkspaceEntity
import fleet.common.undo.ContentStorageService
import fleet.rpc.core.Blob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.*
import java.nio.file.attribute.PosixFilePermissions

/** The daemon of the workspace host is this process, working on the local disk; other hosts have none here. */
fun fsService(fileAddress: FileAddress): FsApi? = localFs(fileAddress.hostId)

fun fsServiceWithHistory(fileAddress: FileAddress): FsApiWithHistory? = localFs(fileAddress.hostId)

fun FileAddress.fsContentStorage(): ContentStorageApi? = localFs(hostId)?.let { ContentStorageService.service() }

private fun localFs(hostId: HostId): LocalFs? = LocalFs(hostId).takeIf { byEntityType(WorkspaceEntity::class).any { it.hostId == hostId } }

internal fun ProtocolPath.toNio(): Path = Path.of(joinToString())

internal fun Path.toProtocol(): ProtocolPath = ProtocolPath.of(toString(), Os.local())

/**
 * java.nio on the local disk of [hostId]; contents a history-keeping call replaces or writes go to the content storage,
 * and what it finds in a file goes to the file's history (writers record what they write, with its document version).
 */
private class LocalFs(private val hostId: HostId) : FsApi, FsApiWithHistory {
  private val POSIX = "posix"

  override suspend fun stat(path: ProtocolPath) = io {
    val file = path.toNio()
    if (!Files.exists(file)) throw NoSuchFileException(file.toString())
    val posix = runCatching { PosixFilePermissions.toString(Files.getPosixFilePermissions(file)) }.getOrNull()
    FileAttributes(Files.isDirectory(file), NativeFileAttributes(listOfNotNull(posix?.let { POSIX to it }).toMap()))
  }

  override suspend fun readBytes(path: ProtocolPath) = io { Files.readAllBytes(path.toNio()) }

  override suspend fun delete(path: ProtocolPath, recursive: Boolean) = io {
    val file = path.toNio()
    if (recursive && Files.isDirectory(file)) Files.walk(file).use { it.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    else Files.delete(file)
  }

  override suspend fun createDirectoryAll(path: ProtocolPath) = io {
    val dir = path.toNio()
    val missing = generateSequence(dir) { it.parent }.takeWhile { !Files.exists(it) }.toList().asReversed()
    Files.createDirectories(dir)
    missing.map { it.toProtocol() }
  }

  override suspend fun writeFileAttributes(path: ProtocolPath, followLinks: Boolean, attributes: NativeFileAttributes) = io {
    attributes.attributes[POSIX]?.let { Files.setPosixFilePermissions(path.toNio(), PosixFilePermissions.fromString(it)) }
    Unit
  }

  override suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, mode: OpenMode) = io {
    if (mode == OpenMode.New) Files.move(from.toNio(), to.toNio()) else Files.move(from.toNio(), to.toNio(), StandardCopyOption.REPLACE_EXISTING)
    Unit
  }

  override suspend fun writeFileStoreContents(path: ProtocolPath, bytes: ReceiveChannel<Blob>, expectContentHash: String?, openMode: OpenMode): RpcResult<ContentChange, IOError> {
    val content = ByteArrayOutputStream().also { out -> for (blob in bytes) out.write(blob.bytes) }.toByteArray()
    val file = path.toNio()
    val before = read(file)?.let { seen(path, store(it)) }
    return when {
      before != null && openMode == OpenMode.New -> RpcResult.failure(IOError.FileAlreadyExists("$path exists"))
      before == null && openMode == OpenMode.Existing -> RpcResult.failure(IOError.FileNotFound("$path does not exist"))
      expectContentHash != null && before?.fileHash != expectContentHash ->
        RpcResult.failure(IOError.FileHashMismatch("$path has content ${before?.fileHash}, not $expectContentHash"))
      else -> io { Files.write(file, content) }.map { ContentChange(before, store(content)) }
    }
  }

  override suspend fun deleteFileStoreContent(path: ProtocolPath): RpcResult<DeletedContent, IOError> {
    val attributes = stat(path).let { it as? RpcResult.Success ?: return it as RpcResult.Failure }.value
    val content = readFileStoreContent(path).let { it as? RpcResult.Success ?: return it as RpcResult.Failure }.value
    return io { Files.delete(path.toNio()) }.map { DeletedContent(content, attributes) }
  }

  override suspend fun readFileStoreContent(path: ProtocolPath) = readBytes(path).map { seen(path, store(it)) }

  private suspend fun seen(path: ProtocolPath, content: BlobObjectHandle) = content.also {
    ContentStorageService.service()!!.createFileList(listOf(ContentStorageApi.FileListEntry(FileAddress(hostId, path), it, null)))
  }

  private suspend fun read(file: Path): ByteArray? = withContext(Dispatchers.IO) { if (Files.isRegularFile(file)) Files.readAllBytes(file) else null }

  /** Valid UTF-8 without NUL bytes is text; anything else binary. */
  private suspend fun store(bytes: ByteArray): BlobObjectHandle {
    val text = runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)) }.getOrNull()
    val charset = if (text == null || '\u0000' in text) DetectedCharset.Binary else DetectedCharset.Charset("UTF-8")
    return ContentStorageService.service()!!.createBlob(Blob(bytes), charset)
  }

  private inline fun <T, R> RpcResult<T, IOError>.map(f: (T) -> R): RpcResult<R, IOError> = when (this) {
    is RpcResult.Success -> RpcResult.success(f(value))
    is RpcResult.Failure -> this
  }

  private suspend fun <T> io(f: () -> T): RpcResult<T, IOError> = withContext(Dispatchers.IO) {
    try {
      RpcResult.success(f())
    } catch (e: NoSuchFileException) {
      RpcResult.failure(IOError.FileNotFound("${listOfNotNull(e.file, e.otherFile).joinToString(" or ")} does not exist"))
    } catch (e: FileAlreadyExistsException) {
      RpcResult.failure(IOError.FileAlreadyExists("${e.file} exists"))
    } catch (e: DirectoryNotEmptyException) {
      RpcResult.failure(IOError.DirectoryNotEmpty("${e.file} is not empty"))
    } catch (e: IOException) {
      RpcResult.failure(IOError.Other(e.toString()))
    }
  }
}
