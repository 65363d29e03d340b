// Stand-in for the platform's content storage client (fleet.common.undo): holds only what src/main calls.
package fleet.common.undo

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.toJavaCharsetOrDefault
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.api.workspace.document.ContentStorageApi.FileListEntry
import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object ContentStorageService {
  /** The one content store of this process (the file-system daemon's, which runs in-process here). */
  fun service(): ContentStorageApi? = LocalContentStorage
}

/** Blobs keyed by the SHA-1 of their bytes, and per file the contents it had, newest first. */
private object LocalContentStorage : ContentStorageApi {
  private val blobs = ConcurrentHashMap<String, ByteArray>()
  private val history = ConcurrentHashMap<FileAddress, List<FileListEntry>>()

  override suspend fun createBlob(blob: Blob, charset: DetectedCharset?): BlobObjectHandle {
    val hash = MessageDigest.getInstance("SHA-1").digest(blob.bytes).joinToString("") { "%02x".format(it) }
    blobs[hash] = blob.bytes
    return BlobObjectHandle(hash, charset)
  }

  override suspend fun readBlob(handle: BlobObjectHandle): Blob =
    Blob(blobs[handle.fileHash] ?: throw NoSuchElementException("no blob ${handle.fileHash}"))

  override suspend fun readString(handle: BlobObjectHandle): String =
    String(readBlob(handle).bytes, handle.charset.toJavaCharsetOrDefault())

  override suspend fun readFileHistory(fileAddress: FileAddress): Flow<FileListEntry> =
    history[fileAddress].orEmpty().asFlow()

  /** Adds each entry to its file's history, unless the file's newest entry already has that content. */
  override suspend fun createFileList(listEntries: List<FileListEntry>) {
    for (entry in listEntries) history.merge(entry.fileAddress, listOf(entry)) { old, new ->
      if (old.first().blob.fileHash == entry.blob.fileHash) old else new + old
    }
  }
}
