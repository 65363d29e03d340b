/*
 * Applies modification requests to files, directories and open documents, retrying each one until
 * it succeeds or fails for good. `applyModificationUntilSuccess` calls the `applyModification`
 * dispatcher in a loop, and each handler returns one of three outcomes. It can succeed with a list
 * of `FileModificationResult`, fail with a `NonRetriableProblem`, or return a `RetriableProblem`
 * that carries a rewritten request for the next pass. Writes to files that are open as documents
 * become `DocumentOperationRequest`s. Writes that hit a file hash mismatch become `RebasedChange`s
 * against the newest stored content. The handlers share the entity database, which they read with
 * `lookupOne` and update inside `change` blocks, and the file history kept by the content storage
 * service.
 */
package fleet.workspace.undo

import andel.AnchorStorage
import andel.EditLog
import andel.editor.SimpleDocumentState
import andel.editor.mutate
import andel.operation.Operation
import andel.rebase
import andel.text.Text
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.UndoLogData
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.NativeFileAttributes
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.adaptWrite
import fleet.api.errorOrNull
import fleet.api.fileAttributes
import fleet.api.parent
import fleet.api.toJavaCharset
import fleet.api.toRpcResult
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.api.workspace.document.VersionedOperation
import fleet.common.DocumentService
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.captureOperation
import fleet.common.document.documentFileId
import fleet.common.document.readFile
import fleet.common.document.timestamp
import fleet.common.fs.BinaryFileEntity
import fleet.common.fs.fsService
import fleet.common.fs.fsServiceWithHistory
import fleet.common.undo.ContentStorageService
import fleet.common.user.UserEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.util.UID
import fleet.util.bifurcan.List as BifurcanList
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.openmap.BoundedOpenMap
import fleet.workspace.undo.FileModificationProblem.DocumentExpired
import fleet.workspace.undo.FileModificationProblem.Error
import fleet.workspace.undo.FileModificationProblem.FsError
import fleet.workspace.undo.FileModificationProblem.NonResolvableConflict
import fleet.workspace.undo.FileModificationProblem.NonRetriableProblem
import fleet.workspace.undo.FileModificationProblem.RetriableProblem
import fleet.workspace.undo.FileModificationProblem.UnknownInitialState
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile

internal object ModificationProcessor {
  internal val logger: KLogger = KLoggers.logger(ModificationProcessor::class)

  /**
   * Loops for as long as each attempt returns a `RetriableProblem`, and feeds that problem's
   * `updatedRequest` into the next attempt. Nothing is recorded in the session until an attempt
   * succeeds, so requests that failed or were rewritten along the way leave no trace in `session`.
   */
  suspend fun applyModificationUntilSuccess(
    user: UserEntity,
    modificationRequest: ModificationRequest,
    undoGroupKey: UndoGroupAttributes,
    session: UndoApiImpl.GlobalDiffSession,
  ): RpcResult<Unit, NonRetriableProblem> {
    var modificationRequestIter = modificationRequest
    while (true) {
      val modificationResult =
        applyModification(user, modificationRequestIter, undoGroupKey, session)
      when (val failure = modificationResult.errorOrNull()) {
        null -> {
          // Every result of the successful attempt is recorded under the same `undoGroupKey`. A
          // request that moved a plain file, for example, records two `FileChange`s.
          modificationResult.getOrThrow().forEach {
            session.recordChange(it, undoGroupKey)
          }
          return RpcResult.success(Unit)
        }
        is RetriableProblem -> {
          // For example, a `FileOperationRequest` on a file with an open document comes back as a
          // `DocumentOperationRequest`, and that request is applied on the next iteration.
          modificationRequestIter = failure.updatedRequest
        }
        is NonRetriableProblem -> {
          return RpcResult.failure(failure)
        }
      }
    }
  }

  /**
   * Dispatches on the request's type to one of the typed overloads below.
   * `EmptyModificationRequest` succeeds with an empty list, so the caller records nothing for it.
   */
  private suspend fun applyModification(
    user: UserEntity,
    modification: ModificationRequest,
    undoGroupKey: UndoGroupAttributes,
    globalDiffSession: UndoApiImpl.GlobalDiffSession,
  ): RpcResult<List<FileModificationResult>, FileModificationProblem> {
    logger.trace { "applying modification $modification" }
    return when (modification) {
      is FileModificationRequest -> applyModification(modification)
      is DocumentOperationRequest -> applyModification(user, modification, undoGroupKey, globalDiffSession)
      is FileOperationRequest -> applyModification(modification)
      is FileMoveRequest -> applyModification(modification)
      is EmptyModificationRequest -> RpcResult.success(listOf())
    }
  }

  /**
   * Turns a content-level request into an expected blob, bytes to write, a charset and attributes,
   * or into a directory transition. It then hands these to the file or directory handler.
   */
  private suspend fun applyModification(
    modification: FileModificationRequest,
  ): RpcResult<List<FileModificationResult>, FileModificationProblem> {
    val contentStorageApi = ContentStorageService.service()!!
    var contentToExpectHandle: BlobObjectHandle? = null
    var contentToWrite: ByteArray? = null
    var isDirectoryDeletion: Boolean? = null
    var contentCharset: DetectedCharset? = null
    var fileAttributes: NativeFileAttributes? = null
    // Only the first change's "before" state and the last change's "after" state are compared.
    // Intermediate changes in the sequence are skipped.
    when (modification) {
      is ConsequentContentChanges -> {
        fileAttributes = modification.changes.first().fileAttributes
        // If the path was a directory before the changes and is not one after them, the directory
        // is deleted.
        if(modification.changes.first().directoryBefore && !modification.changes.last().directoryAfter) {
          isDirectoryDeletion = true
        } else
          if (!modification.changes.first().directoryBefore && modification.changes.last().directoryAfter) {
          // If the path was not a directory before the changes and is one after them, the
          // directory is created.
          isDirectoryDeletion = false
        } else {
          // Otherwise the first change's content handle is used as the expected state. A null
          // `contentAfter` leaves `contentToWrite` null, which the file handler treats as a
          // deletion.
          contentToExpectHandle = modification.changes.first().contentBefore
          val contentAfter = modification.changes.last().contentAfter
          contentToWrite = contentAfter?.let { contentStorageApi.readBlob(contentAfter).bytes }
          contentCharset = contentAfter?.charset
        }
      }
      is RebasedChange -> {
        // A rebased change already holds the merged text. That text is encoded with its own
        // charset, and `fileAttributes` stays null.
        contentToExpectHandle = modification.oldContent
        contentToWrite = modification.newContent.toByteArray(modification.charset)
        contentCharset = DetectedCharset.Charset(modification.charset.name())
      }
    }
    // A null flag means neither directory case matched, so the request is a file write, creation
    // or deletion.
    if(isDirectoryDeletion == null) {
      return applyModification(
        fileAddress = modification.fileAddress,
        contentToExpectHandle = contentToExpectHandle,
        contentToWrite = contentToWrite,
        contentCharset = contentCharset,
        fileAttributes = fileAttributes
      )
    } else {
      return applyDirectoryModification(modification.fileAddress, isDirectoryDeletion)
    }
  }

  /**
   * Deletes or creates a directory through the file system service. A non-empty directory and an
   * existing target are both reported as `NonResolvableConflict` rather than `FsError`.
   */
  private suspend fun applyDirectoryModification(fileAddress: FileAddress,
                                                 deletion: Boolean
                                         ): RpcResult<List<FileModificationResult>, FileModificationProblem> {
    val fsdApi = fsService(fileAddress)
    val fsdApiWithHistory = fsServiceWithHistory(fileAddress)
    if(fsdApi == null || fsdApiWithHistory == null) return RpcResult.failure(Error("could not find fs service for file $fileAddress"))
    if(deletion) {
      val deleteResult = fsdApi.delete(fileAddress.path, false)
      when(deleteResult) {
        is RpcResult.Success -> {
          return RpcResult.success(listOf(
            FileModificationResult.FileChange(fileAddress, ContentChange(directoryBefore = true))
          ))
        }
        is RpcResult.Failure -> {
          val error = deleteResult.error
          // A non-empty directory is recognized either by the typed error or by the "Directory not
          // empty" text inside an `IOError.Other` message.
          if(error is IOError.DirectoryNotEmpty || (error is IOError.Other && error.message.contains("Directory not empty"))) {
            return RpcResult.failure(
              NonResolvableConflict(
              "could not delete directory ${fileAddress.path}: ${(error as? IOError.DirectoryNotEmpty)?.message ?: (error as IOError.Other).message}"))
          }
          return RpcResult.failure(FsError(error))
        }
      }
    }
    else {
      // Every path returned by `createDirectoryAll` becomes its own `FileChange` with
      // `directoryAfter = true`, and each path is resolved on the same host as `fileAddress`.
      val createResult = fsdApiWithHistory.createDirectoryAll(fileAddress.path)
      when(createResult) {
        is RpcResult.Success -> {
          val result = createResult.value
          val changes = result.map { partOfFileAddress ->
            FileModificationResult.FileChange(
              FileAddress(fileAddress.hostId, partOfFileAddress),
              ContentChange(directoryAfter = true)
            )
          }
          return RpcResult.success(changes)
        }
        is RpcResult.Failure -> {
          val error = createResult.error
          when(error) {
            is IOError.FileAlreadyExists -> {
              return RpcResult.failure(
                NonResolvableConflict("could not apply directory creation ${fileAddress}: ${error.message}")
              )
            }
            else -> return RpcResult.failure(FsError(error))
          }
        }
      }
    }
  }

  /**
   * Writes, creates or deletes a single file. The outcome depends on the arguments: null content
   * means delete, a null expected handle means create, and otherwise the file is overwritten with
   * a check against the expected content.
   */
  private suspend fun applyModification(
    fileAddress: FileAddress,
    contentToExpectHandle: BlobObjectHandle?,
    contentToWrite: ByteArray?,
    contentCharset: DetectedCharset?,
    fileAttributes: NativeFileAttributes?,
  ): RpcResult<List<FileModificationResult>, FileModificationProblem> {
    val contentStorageApi = ContentStorageService.service()!!
    val fsdApi = fsService(fileAddress)
    val fsdApiWithHistory = fsServiceWithHistory(fileAddress)
    if (fsdApi == null || fsdApiWithHistory == null) {
      return RpcResult.failure(Error("could not find fs service with history for file $fileAddress"))
    }
    if (contentToWrite == null) {
      // If the file is open as a document, the document is saved before the stored content is
      // deleted.
      val documentFile = lookupOne(DocumentFileEntity::fileAddress, fileAddress)
      if (documentFile != null) {
        DocumentService.workspaceDocumentService().save(documentFile.documentFileId(), OpenMode.Create, true)
      }
      // The deleted content and its native attributes become the result's "before" state, with a
      // null "after" state. A file that is already missing counts as success with a `null` to
      // `null` change.
      return when (val deleteResult = fsdApiWithHistory.deleteFileStoreContent(fileAddress.path)) {
        is RpcResult.Success -> {
          val deleted = deleteResult.value
          listOf(FileModificationResult.FileChange(fileAddress, ContentChange(deleted.content, null, fileAttributes = deleted.fileAttributes.nativeAttributes))).toRpcResult()
        }
        is RpcResult.Failure -> when (val error = deleteResult.error) {
          is IOError.FileNotFound -> listOf(
            FileModificationResult.FileChange(fileAddress, ContentChange(null, null))
          ).toRpcResult()
          else -> RpcResult.failure(FsError(error))
        }
      }
    }
    if (contentToExpectHandle == null) {
        // Creates the parent directories first and ignores the result of that call.
        // `requireNotNull` throws if the address has no parent.
        fsdApi.createDirectoryAll(requireNotNull(fileAddress.parent()).path)
        val writeResult = fsdApi.adaptWrite(contentToWrite) { content ->
          fsdApiWithHistory.writeFile(fileAddress.path, content, null)
        }
        // The attributes are written whatever the outcome of the write above.
        fileAttributes?.let {
          fsdApi.writeFileAttributes(fileAddress.path, false, it)
        }
        return when(val error = writeResult.errorOrNull()) {
          is IOError.FileAlreadyExists -> RpcResult.failure(NonResolvableConflict("could not apply file creation, file already exists: $fileAddress"))
          null -> RpcResult.success(listOf(
            FileModificationResult.FileChange(fileAddress, writeResult.getOrThrow())
          ))
          else -> RpcResult.failure(FsError(error))
        }
      }
    else {
      // If the file is open as a document, nothing is written to disk. Instead the requested
      // change is rebased onto the document and retried as a document operation.
      val document = lookupOne(DocumentFileEntity::fileAddress, fileAddress)?.document
      if (document != null) {
        // A non-null `contentToWrite` here requires a charset, and the `!!` throws if it is null.
        // A binary or unknown charset gives a conflict.
        val newContent = stringFromBlob(contentToWrite, contentCharset!!)
                         ?: return RpcResult.failure(NonResolvableConflict("Cannot rebase binary file"))

        // history comes newest first; keep entries up to and including the expected content
        val history = contentStorageApi.readFileHistory(fileAddress)
          .transformWhile {
            emit(it)
            it.blob.fileHash != contentToExpectHandle.fileHash
          }
          .toList()
          .reversed()

        // If the expected hash never appeared, the first entry after reversal is just the oldest
        // entry read, not the expected content.
        if (history.first().blob.fileHash != contentToExpectHandle.fileHash) {
          return RpcResult.failure(UnknownInitialState)
        }

        val firstKnownDocumentVersion: Long
        val contentVersions: List<String>

        // Walks forward from the expected version to the first entry tied to a document version.
        // For example, history [E, F1, F2(documentVersion 7)] gives the texts of E, F1 and F2 with
        // version 7. If no entry has a document version, the document's current text is appended
        // and its `timestamp` is used as the version.
        run {
          val historyTillDocument = mutableListOf<ContentStorageApi.FileListEntry>()
          for (version in history) {
            historyTillDocument.add(version)
            if (version.documentVersion != null) {
              break
            }
          }
          val texts = historyTillDocument.map {
            contentStorageApi.readString(it.blob)
          }
          val lastContent = historyTillDocument.last()
          if (lastContent.documentVersion != null) {
            firstKnownDocumentVersion = lastContent.documentVersion!!
            contentVersions = texts
          }
          else {
            firstKnownDocumentVersion = document.timestamp
            contentVersions = texts + document.text.charSequence().toString()
          }
        }

        // `initialState` holds the last text, with an edit log that runs from the expected content
        // to that text.
        val initialState = contentVersions.buildDocumentFromHistory()
        // The diff from the expected content to the requested content is stamped with version 0,
        // which is the first entry of the edit log. `rebase` then carries it over the later edits
        // so that it applies to the latest text.
        val changeFromView = VersionedOperation(
          0,
          Operation.deduceOperation(contentVersions.first(), newContent)
        ).captureOperation(initialState)

        val rebasedOperation = rebase(changeFromView, initialState)
        // The rebased operation is retried against the document, tagged with the document version
        // that matches the end of the history.
        return RpcResult.failure(RetriableProblem(DocumentOperationRequest(
          document.uid,
          VersionedOperation(
            firstKnownDocumentVersion,
            rebasedOperation
          ),
        )))
      }
      // Without a document, the expected handle is passed to `writeFile`. If the file's current
      // hash no longer matches that handle, the write fails with `FileHashMismatch`.
      val writeResult = fsdApi.adaptWrite(contentToWrite) { content ->
        fsdApiWithHistory.writeFile(fileAddress.path, content, contentToExpectHandle)
      }
      // A `FileNotFound` from this write is reported as a successful `null` to `null` change.
      return when (val error = writeResult.errorOrNull()) {
        is IOError.FileHashMismatch -> {
          val newContent =
            stringFromBlob(contentToWrite, contentCharset!!)
            ?: return RpcResult.failure(NonResolvableConflict("Cannot rebase binary file"))
          // The history is trimmed back to the expected version in the same way as in the document
          // branch above, but here every version is kept.
          val history =
            contentStorageApi.readFileHistory(fileAddress).transformWhile {
              emit(it)
              it.blob.fileHash != contentToExpectHandle.fileHash
            }.toList().reversed()
          if (history.first().blob.fileHash != contentToExpectHandle.fileHash) {
            return RpcResult.failure(UnknownInitialState)
          }
          val contentVersions = history.map {
            contentStorageApi.readString(it.blob)
          }
          val updatedInplaceDocument =
            contentVersions.buildDocumentFromHistory().mutate {
              // replays the change made against the first known version on top of the latest content
              edit(VersionedOperation(0, Operation.deduceOperation(contentVersions.first(), newContent)))
            }
          // The merged text is retried as a write that expects the newest blob, `history.last()`.
          // If the file changes again before that write, the next attempt comes back here.
          RpcResult.failure(
            RetriableProblem(
              RebasedChange(fileAddress,
                            history.last().blob,
                            updatedInplaceDocument.text.charSequence().toString(),
                            contentCharset.toJavaCharset())
            ))
        }
        is IOError.FileNotFound -> RpcResult.success(listOf(
          FileModificationResult.FileChange(fileAddress, ContentChange(null, null))
        ))
        null -> RpcResult.success(listOf(
          FileModificationResult.FileChange(fileAddress, writeResult.getOrThrow())
        ))
        else -> RpcResult.failure(FsError(error))
      }
    }
  }

  /**
   * Only a known charset can be decoded. Binary and unknown contents give null, and callers turn
   * null into `NonResolvableConflict`.
   */
  private fun stringFromBlob(bytes: ByteArray, charset: DetectedCharset): String? =
    when(charset) {
      is DetectedCharset.Charset -> String(bytes, charset.toJavaCharset())
      is DetectedCharset.Binary -> null
      is DetectedCharset.Unknown -> null
    }

  /**
   * Applies a versioned operation to a live document inside a database transaction.
   */
  private suspend fun applyModification(
    user: UserEntity,
    modification: DocumentOperationRequest,
    undoGroupKey: UndoGroupAttributes,
    globalDiffSession: UndoApiImpl.GlobalDiffSession,
  ): RpcResult<List<FileModificationResult>, FileModificationProblem> {
    // A uid that no longer resolves to an entity gives `DocumentExpired` instead of an exception.
    val document = byUidOrNull(modification.document) as DocumentEntity?
                   ?: return RpcResult.failure(DocumentExpired(modification.document))
    // `applyOperation` returns the undo position. Together with the document uid, that position
    // forms the `UndoGroupReference` in the result.
    val documentUndoPos = change {
      globalDiffSession.applyOperation(document, user, undoGroupKey, modification.operation)
    }
    return RpcResult.success(listOf(
      FileModificationResult.DocumentModificationResult(UndoGroupReference(document.uid, documentUndoPos))
    ))
  }

  /**
   * Never writes anything itself. For an open document, the operation is retried at version 0 as a
   * `DocumentOperationRequest`. Otherwise the file is read, the operation is applied to its text,
   * and a `RebasedChange` is retried that expects the content handle that was just read, so the
   * actual write goes through the hash-checked path.
   */
  private suspend fun applyModification(
    modification: FileOperationRequest,
  ): RpcResult<List<FileModificationResult>, FileModificationProblem> {
    val document = lookupOne(DocumentFileEntity::fileAddress, modification.fileAddress)?.document
    if (document != null) {
      return RpcResult.failure(RetriableProblem(DocumentOperationRequest(document.uid, VersionedOperation(0, modification.operation))))
    }
    val contentStorageApi = ContentStorageService.service()!!
    val fsdApi = fsService(modification.fileAddress)
                 ?: return RpcResult.failure(Error("could not find fs service for file ${modification.fileAddress}"))

    return when (val documentData = fsdApi.readFile(contentStorageApi, modification.fileAddress)) {
      is RpcResult.Failure -> {
        logger.error { "fs error: ${documentData.error}" }
        RpcResult.failure(Error("could not read file ${modification.fileAddress}"))
      }
      is RpcResult.Success -> {
        val modifiedText = documentData.value.text.edit(modification.operation)
        // `contentHandle!!` throws if the read returned no handle.
        RpcResult.failure(RetriableProblem(
          RebasedChange(modification.fileAddress,
                        documentData.value.contentHandle!!,
                        modifiedText.charSequence().toString(),
                        documentData.value.charset.toJavaCharset())
        ))
      }
    }
  }

  /**
   * Moves a file or directory within one host. A missing service, a different target host or a
   * target without a parent makes `checkNotNull` or `require` throw instead of returning a
   * failure.
   */
  private suspend fun applyModification(
    modification: FileMoveRequest,
  ): RpcResult<List<FileModificationResult>, FileModificationProblem> {
    val oldAddress = modification.fromAddress
    val newAddress = modification.toAddress
    val fsd = checkNotNull(fsService(oldAddress)) {
      "there is no such FSD registered on host ${oldAddress.hostId}"
    }
    val fsApiWithHistory = checkNotNull(fsServiceWithHistory(oldAddress)) {
      "there is no FSD with history registered on host ${oldAddress.hostId}"
    }

    require(newAddress.hostId == oldAddress.hostId) {
      "Moving to another FSD is not supported yet. old=$oldAddress, new=$newAddress"
    }

    val newParentAddress = newAddress.parent()
    require(newParentAddress != null) {
      "Moving a file to a path without parent dir?? $newAddress"
    }

    // The target's parent directories are created first. An existing file in the way of that path
    // is reported as a conflict.
    val ensureParentDirExists = fsd.createDirectoryAll(newParentAddress.path)
    when (ensureParentDirExists) {
      is RpcResult.Failure -> {
        return when (val error = ensureParentDirExists.error) {
          is IOError.FileAlreadyExists -> {
            RpcResult.failure(NonResolvableConflict("Could not create directory ${newParentAddress.path}: ${error.message}"))
          }
          else -> {
            RpcResult.failure(FsError(error))
          }
        }
      }
      is RpcResult.Success -> {}
    }

    val attributesResult = fsd.fileAttributes(oldAddress.path)
    // The source's attributes decide which of the three paths below is taken: directory, open
    // document or plain file.
    val isDirectory = when(attributesResult) {
      is RpcResult.Failure -> {
        return RpcResult.failure(FsError(attributesResult.error))
      }
      is RpcResult.Success -> attributesResult.value.isDirectory
    }
    if(isDirectory) {
      // After a directory is moved on disk, its entities are moved to the new address inside a
      // transaction. The results record the new address becoming a directory and the old address
      // ceasing to be one.
      val moveResult = fsd.moveFile(oldAddress.path, newAddress.path, OpenMode.Create)
      when (moveResult) {
        is RpcResult.Failure -> {
          return RpcResult.failure(FsError(moveResult.error))
        }
        is RpcResult.Success -> {}
      }
      change {
        moveFileEntities(oldAddress, newAddress)
      }
      return RpcResult.success(listOf(
        FileModificationResult.FileChange(newAddress, ContentChange(directoryBefore = false, directoryAfter = true)),
        FileModificationResult.FileChange(oldAddress, ContentChange(directoryBefore = true, directoryAfter = false))
      ))
    }

    val documentFile = lookupOne(DocumentFileEntity::fileAddress, oldAddress)
    if (documentFile != null) {
      // Open documents are moved through the document service. The move counts as a success only
      // if the document file entity still exists afterwards.
      val moveError = DocumentService.workspaceDocumentService().move(documentFile.documentFileId(), newAddress, false)
      return if (moveError != null) {
        RpcResult.failure(FsError(moveError))
      } else if (documentFile.exists()) {
        RpcResult.success(listOf(
          FileModificationResult.DocumentMoveResult(oldAddress, newAddress),
        ))
      } else {
        RpcResult.failure(FsError(IOError.FileNotFound("Document file is missing after move")))
      }
    }

    // Plain files are moved on disk. If a binary file entity is attached to the old address, it is
    // pointed at the new one.
    val moveResult = fsd.moveFile(oldAddress.path, newAddress.path, OpenMode.Create)
    when (moveResult) {
      is RpcResult.Failure -> {
        return RpcResult.failure(FsError(moveResult.error))
      }
      is RpcResult.Success -> {}
    }
    val binaryFile = lookupOne(BinaryFileEntity::fileAddress, oldAddress)
    if (binaryFile != null) {
      change {
        binaryFile.fileAddress = newAddress
      }
    }

    // The content is read back from the new path and reported twice: as removed from the old
    // address and as added at the new one.
    val contentResult = fsApiWithHistory.readFileStoreContent(newAddress.path)
    when (contentResult) {
      is RpcResult.Failure -> {
        return RpcResult.failure(FsError(contentResult.error))
      }
      is RpcResult.Success -> {
        return RpcResult.success(listOf(
          FileModificationResult.FileChange(oldAddress, ContentChange(contentResult.value, null)),
          FileModificationResult.FileChange(newAddress, ContentChange(null, contentResult.value))
        ))
      }
    }
  }

  /**
   * Builds a document state from consecutive texts. The state's text is the last text, and its
   * edit log holds the diffs between neighbouring texts, each with a random UID. For example,
   * ["a", "ab", "abc"] gives the text "abc" and two edits, "a" to "ab" and "ab" to "abc". A single
   * text gives an empty log, and `last()` throws on an empty list. Anchors, the undo log and the
   * bounded map all start empty.
   */
  private fun List<String>.buildDocumentFromHistory(): SimpleDocumentState {
    val edits = BifurcanList.from(zipWithNext { a, b -> Operation.deduceOperation(a, b) })
    return SimpleDocumentState(
      Text.makeText(last()),
      EditLog(edits, BifurcanList.from(edits.map { UID.random() })),
      AnchorStorage.empty(),
      UndoLogData.EMPTY,
      BoundedOpenMap.emptyBounded()
    )
  }
}
