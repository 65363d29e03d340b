// Stand-in for the platform's opening and closing of text documents (fleet.common.document): holds only what src/main calls.
package fleet.common.document

import andel.AnchorStorage
import andel.operation.Operation
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.api.workspace.document.VersionedOperation
import fleet.common.DocumentService
import fleet.common.fs.fsService
import fleet.common.undo.ContentStorageService
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.kernel.shared
import fleet.rpc.core.Blob
import fleet.util.openmap.BoundedOpenMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Makes what an opened file stands for (e.g. a settings file entity); runs in the change that opens or reloads it. */
typealias DocumentFactory = ChangeScope.(DocumentFileEntity) -> Unit

sealed class OpenCloseTextDocumentRequest {
  abstract val fileAddress: FileAddress

  data class Open(override val fileAddress: FileAddress) : OpenCloseTextDocumentRequest()
  data class Close(override val fileAddress: FileAddress) : OpenCloseTextDocumentRequest()
}

/**
 * Keeps documents open on the files [requests] name: Open opens the file (or reloads its text from disk)
 * and runs [factory]; Close closes it. Documents opened here (not those already open) are closed when the flow ends.
 */
suspend fun DocumentService.openTextDocuments(requests: Flow<OpenCloseTextDocumentRequest>, factory: DocumentFactory) {
  val opened = HashSet<FileAddress>()
  try {
    requests.collect { request ->
      when (request) {
        is OpenCloseTextDocumentRequest.Open -> {
          val openElsewhere = request.fileAddress !in opened && lookupOne(DocumentFileEntity::fileAddress, request.fileAddress)?.document != null
          if (openTextDocument(request.fileAddress, factory, reload = true) != null && !openElsewhere) opened += request.fileAddress
        }
        is OpenCloseTextDocumentRequest.Close -> if (opened.remove(request.fileAddress)) closeTextDocument(request.fileAddress)
      }
    }
  } finally {
    withContext(NonCancellable) { opened.forEach { closeTextDocument(it) } }
  }
}

/** The document open on [fileAddress], else a new one read from the file; null if the file cannot be read as text. */
suspend fun DocumentService.openAndLeakTextDocument(fileAddress: FileAddress): DocumentEntity? =
  openTextDocument(fileAddress, null, reload = false)

private suspend fun openTextDocument(fileAddress: FileAddress, factory: DocumentFactory?, reload: Boolean): DocumentEntity? {
  val open = lookupOne(DocumentFileEntity::fileAddress, fileAddress)?.document
  if (open != null && !reload) return open
  val fs = fsService(fileAddress) ?: return null
  val content = (fs.readFile(ContentStorageService.service()!!, fileAddress) as? RpcResult.Success)?.value
  if (content == null || content.charset !is DetectedCharset.Charset) return open
  return change {
    shared {
      val file = lookupOne(DocumentFileEntity::fileAddress, fileAddress) ?: new(DocumentFileEntity::class) { this.fileAddress = fileAddress }
      val document = file.document?.also { doc ->
        // Reload: the disk text replaces the document's through one edit, so versions and undo logs stay valid.
        val old = doc.text.charSequence().toString()
        val new = content.text.charSequence().toString()
        if (old != new) doc.mutate(this, BoundedOpenMap.empty()) { it.edit(VersionedOperation(doc.timestamp, Operation.deduceOperation(old, new))) }
      } ?: DocumentEntity.new {
        it[DocumentEntity.textAttr] = content.text
        it[DocumentEntity.writableAttr] = true
        it[DocumentEntity.editLogAttr] = createEmptyEditLog()
        it[DocumentEntity.sharedAnchorStorageAttr] = AnchorStorage.empty()
      }
      file.document = document
      file.readCharset = content.charset
      file.hashToOverwrite = content.contentHandle?.fileHash
      factory?.invoke(this, file)
      document
    }
  }
}

/** Closes the document on [fileAddress], keeping where it was so undo can reopen it. */
private suspend fun closeTextDocument(fileAddress: FileAddress) = change {
  shared {
    val file = lookupOne(DocumentFileEntity::fileAddress, fileAddress) ?: return@shared
    file.document?.let { doc ->
      (lookupOne(DeletedDocumentEntity::documentId, doc.uid) ?: new(DeletedDocumentEntity::class) { documentId = doc.uid })
        .lastFileAddress = fileAddress
      delete(doc)
    }
    delete(file)
  }
}

/** A file's text as read: its content stored as a blob, and the charset it was decoded with. */
class FileText(val text: Text, val contentHandle: BlobObjectHandle?, val charset: DetectedCharset)

/** Reads the file, stores its bytes in [storage] and decodes them (a NUL byte or bad UTF-8 means binary). */
suspend fun FsApi.readFile(storage: ContentStorageApi, fileAddress: FileAddress): RpcResult<FileText, IOError> =
  when (val bytes = readBytes(fileAddress.path)) {
    is RpcResult.Failure -> bytes
    is RpcResult.Success -> {
      val decoded = runCatching { Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes.value)).toString() }.getOrNull()
      val charset = if (decoded == null || '\u0000' in decoded) DetectedCharset.Binary else DetectedCharset.Charset("UTF-8")
      val handle = storage.createBlob(Blob(bytes.value), charset)
      RpcResult.success(FileText(Text.makeText(if (charset is DetectedCharset.Charset) decoded!! else ""), handle, charset))
    }
  }

/** Per-document jobs: nothing runs per document here (saving is DocumentService's autosave). */
@Suppress("UNUSED_PARAMETER", "UnusedReceiverParameter")
suspend fun DocumentFileEntity.runDocumentWorkers(document: DocumentEntity) {}

/** Documents are closed explicitly here (openTextDocuments), so there is nothing to reclaim. */
suspend fun documentsReclaiming(): Nothing = awaitCancellation()

/** Deletes edit logs no document uses any more (a closed document leaves its log behind). */
suspend fun editLogEntityGc() {
  queryAsFlow { EditLogEntity.all() - DocumentEntity.all().map { it.editLogEntity }.toSet() }.collect { orphans ->
    if (orphans.isNotEmpty()) change { orphans.forEach { delete(it) } }
  }
}

suspend fun storeAllUnsavedDocuments() = byEntityType(DocumentService::class).forEach { it.autoSaveAll() }
