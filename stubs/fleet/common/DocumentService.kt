// Stand-in for the platform's document host (fleet.common): holds only what src/main calls.
package fleet.common

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.toJavaCharsetOrDefault
import fleet.api.workspace.document.ContentStorageApi.FileListEntry
import fleet.common.document.DocumentFileEntity
import fleet.common.document.timestamp
import fleet.common.fs.fsService
import fleet.common.fs.fsServiceWithHistory
import fleet.common.topology.ServiceEntity
import fleet.common.undo.ContentStorageService
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/** Saves and moves the files of open documents, on the local disk through the file-system daemon. */
interface DocumentService : ServiceEntity<DocumentService> {
  /** Writes the document's text to its file; unless [force], only over the content it was read from or last saved as. */
  suspend fun save(id: UID, mode: OpenMode, force: Boolean): IOError? {
    val file = byUidOrNull<DocumentFileEntity>(id) ?: return IOError.FileNotFound("no document file $id")
    val document = file.document ?: return null
    val fs = fsServiceWithHistory(file.fileAddress) ?: return IOError.Other("no file system serves ${file.fileAddress}")
    val bytes = file.textBytes() ?: return null
    val content = Channel<Blob>(1).apply { trySend(Blob(bytes)); close() }
    val expected = if (force) null else file.hashToOverwrite
    val written = when (val result = fs.writeFileStoreContents(file.fileAddress.path, content, expected, mode)) {
      is RpcResult.Failure -> return result.error
      is RpcResult.Success -> result.value.contentAfter!!
    }
    ContentStorageService.service()!!.createFileList(listOf(FileListEntry(file.fileAddress, written, document.timestamp)))
    change {
      file.writeCount = (file.writeCount ?: 0) + 1
      file.hashToOverwrite = written.fileHash
    }
    return null
  }

  /** Moves the document's file to [to]; [overwrite] replaces a file already there. */
  suspend fun move(id: UID, to: FileAddress, overwrite: Boolean): IOError? {
    val file = byUidOrNull<DocumentFileEntity>(id) ?: return IOError.FileNotFound("no document file $id")
    val fs = fsService(file.fileAddress) ?: return IOError.Other("no file system serves ${file.fileAddress}")
    if (to.hostId != file.fileAddress.hostId) return IOError.Other("cannot move ${file.fileAddress} to another host")
    return when (val result = fs.moveFile(file.fileAddress.path, to.path, if (overwrite) OpenMode.Create else OpenMode.New)) {
      is RpcResult.Failure -> result.error
      is RpcResult.Success -> null.also { change { file.fileAddress = to } }
    }
  }

  /** Saves every document whose text differs from its file's; it also runs after cancellation, at shutdown. */
  suspend fun autoSaveAll() = withContext(NonCancellable) {
    for (file in byEntityType(DocumentFileEntity::class)) {
      val bytes = file.textBytes() ?: continue
      val hash = ContentStorageService.service()!!.createBlob(Blob(bytes), file.readCharset).fileHash
      if (hash != file.hashToOverwrite) save(file.uid, OpenMode.Create, force = false)
    }
  }

  companion object {
    fun workspaceDocumentService(): DocumentService =
      byEntityType(DocumentService::class).singleOrNull() ?: error("there is no document service")
  }
}

/** The open document's text, encoded as its file was read. */
private fun DocumentFileEntity.textBytes(): ByteArray? =
  document?.text?.charSequence()?.toString()?.toByteArray(readCharset.toJavaCharsetOrDefault())
