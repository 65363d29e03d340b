/*
 * Implements the undo API. It records file and document modifications into a per-user global undo
 * log, and turns recorded undo groups back into modification requests that revert them. Recording
 * opens a session that reserves an uncommitted slot at the end of the log. It then collects each
 * modification result with the undo tracks it touches, stores before and after content lists, and
 * overwrites the slot with a committed group. Undo, redo, diff application and sessions run
 * through CompleteGlobalUndoCollector, ApplyDiffCollector and StartSessionSaga, which receive this
 * instance.
 */
package fleet.workspace.undo

import andel.operation.isIdentity
import andel.operation.normalizeHard
import andel.undo.DocumentUndoGroup
import andel.undo.DocumentUndoLogDataReference
import andel.undo.GlobalUndoInfo
import andel.undo.GlobalUndoLogRef
import andel.undo.RedoUndoGroupKey
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupKey
import andel.undo.UndoGroupReference
import andel.undo.UndoLog
import andel.undo.UndoLogDataReference
import andel.undo.UndoUndoGroupKey
import andel.undo.asUndoStack
import andel.undo.composeSpreadInverted
import andel.undo.position

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookupOne

import fleet.api.FileAddress
import fleet.api.toJavaCharsetOrDefault
import fleet.api.codeinsight.GlobalDiff
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.UndoApi
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.api.workspace.document.UndoApi.FileModificationResult.DocumentModificationResult
import fleet.api.workspace.document.UndoApi.FileModificationResult.DocumentMoveResult
import fleet.api.workspace.document.UndoApi.FileModificationResult.EmptyModificationResult
import fleet.api.workspace.document.UndoApi.FileModificationResult.FileChange
import fleet.api.workspace.document.VersionedOperation
import fleet.common.DocumentService
import fleet.common.document.DeletedDocumentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.FileTreeUndoGroupView
import fleet.common.document.FileTreeViewLogDataReference
import fleet.common.document.FileUndoGroupView
import fleet.common.document.FileViewLogDataReference
import fleet.common.document.FileViewUndoLog
import fleet.common.document.GlobalUndoGroup
import fleet.common.document.GlobalUndoModel
import fleet.common.document.affectsFileTree
import fleet.common.document.editLog
import fleet.common.document.globalUndoLog
import fleet.common.document.globalUndoModel
import fleet.common.document.isCreation
import fleet.common.document.isDeletion
import fleet.common.document.openAndLeakTextDocument
import fleet.common.document.timestamp
import fleet.common.document.updateGlobalUndoLog
import fleet.common.undo.ContentStorageService
import fleet.common.user.UserEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.logging.KLoggers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow

/**
 * Each instance keeps the plugin scope, which is used only to run the session saga. The
 * request-building helpers live in the companion object and do not touch instance state.
 */
class UndoApiImpl(val pluginScope: PluginScope) : UndoApi {
  companion object {
    val logger = KLoggers.logger(UndoApiImpl::class)

    /**
     * Returns the live document entity if one exists. Otherwise it looks for a
     * DeletedDocumentEntity recorded for this id and opens a text document at its last file
     * address. It returns null only when neither is found.
     */
    private suspend fun getOrReopenDocument(documentId: UID): DocumentEntity? {
      val document = byUidOrNull<DocumentEntity>(documentId)
      if (document != null) return document
      val deletedDocument: DeletedDocumentEntity = lookupOne(DeletedDocumentEntity::class, deletedDocumentProp, documentId)
                                                   ?: // no deleted document recorded
                                                   return null

      return DocumentService.workspaceDocumentService().openAndLeakTextDocument(deletedDocument.lastFileAddress)
    }

    // Composes the inverted edits of the given undo groups into a single operation
    private fun prepareUndoOperationForDocument(documentEntity: DocumentEntity, undoGroups: List<DocumentUndoGroup>): VersionedOperation {
      // The undo groups must be non-empty and ordered by entry index, because first() throws on an
      // empty list. The range passed to composeSpreadInverted runs from the first group's
      // entryIndexFrom to the last group's entryIndexTo. Only the collected entry indices within
      // it are inverted.
      val undoEntryIxes = undoGroups.flatMap { group -> group.entryIndices }
      val editLog = documentEntity.editLog
      val startOperationIx = undoGroups.first().entryIndexFrom
      val compositeOperation = composeSpreadInverted(editLog, startOperationIx, undoGroups.last().entryIndexTo, undoEntryIxes)

      // The result is versioned at the last group's entryIndexTo, so it applies to the document
      // state just after the newest undone entry.
      return VersionedOperation(undoGroups.last().entryIndexTo, compositeOperation.normalizeHard())
    }

    /**
     * Builds undo requests for the file tree track. It walks groups newest first and each group's
     * operations backwards, so the inverses come out in the order undo must apply them.
     * movesBackward maps every earlier address to the file's final address. Example: moves A to B,
     * then B to C, give movesBackward B to C and A to C, and a single moves entry C to A.
     */
    private fun buildUndoModificationRequest(groups: List<FileTreeUndoGroupView>) : List<ModificationRequest> {
      val ops = LinkedHashMap<FileAddress, MutableList<ContentChange>>()
      val moves = LinkedHashMap<FileAddress, FileAddress>()
      val movesBackward = LinkedHashMap<FileAddress, FileAddress>()

      groups.reversed().forEach { group ->
        group.operations.reversed().forEach { change ->
          when (change) {
            is FileChange -> {
              // change.fileAddress -> where it was created
              val initialAddress = movesBackward[change.fileAddress] ?: change.fileAddress
              // Content edits are keyed by the file's final address, so an edit made at B in the
              // example above lands under C. Edits for one address are inverted and appended in
              // reverse order.
              ops.getOrPut(initialAddress) { ArrayList() }.add(change.operation.inverse())
            }
            is DocumentMoveResult -> {
              // change.toAddress -> where it was created
              val initialAddress = movesBackward[change.toAddress] ?: change.toAddress
              moves[initialAddress] = change.fromAddress
              movesBackward[change.fromAddress] = movesBackward[change.toAddress] ?: change.toAddress
            }
            else -> {
              // Empty and document results are not expected on this track. They are logged and
              // skipped rather than failing the whole undo.
              if (logger.isErrorEnabled) logger.error("unsupported change $change in file tree undo group ${group.globalGroup}")
            }
          }
        }
      }

      // Content requests take the priority from calculatePriority and moves take 1, and requests
      // are then sorted by priority. sortedBy is stable, so equal priorities keep their map
      // insertion order.
      return (
        (ops.map { (address, changes) -> ConsequentContentChanges(address, changes) to calculatePriority(changes, address) }) +
        (moves.map { (fromAddress, toAddress) -> FileMoveRequest(fromAddress, toAddress) to 1 })
        )
        .sortedBy { (_, priority) -> priority }
        .map { (request) -> request }
    }

    private fun calculatePriority(changes: List<ContentChange>, address: FileAddress): Int =
      when {
        // Changes ending in a deletion get a negative depth, so deeper paths sort first and are
        // removed before their parents. Example: a path with 3 components gets -3, which comes
        // before a 2-component path at -2.
        isDeletion(changes.last()) -> -address.path.components.size
        // Creations get a positive depth, so they sort after moves and plain edits, with shallower
        // paths created before deeper ones.
        isCreation(changes.first()) -> address.path.components.size
        else -> 0
      }

    /**
     * Every reference in the homogeneous part must share one log data reference, because single()
     * throws when more than one distinct value remains. The kind of that reference selects
     * document, file or file tree handling.
     */
    suspend fun buildUndoModificationRequest(undoLog: UndoLog, homogeneousPart: List<UndoGroupReference>): List<ModificationRequest> {
      val logData = homogeneousPart.map { ref -> ref.logData }.distinct().single()
      when (logData) {
        is DocumentUndoLogDataReference -> {
          val document: DocumentEntity? = getOrReopenDocument(logData.documentId)
          // A document that can be neither found nor reopened is logged and yields no requests, so
          // undo of the other parts continues.
          if (document == null) {
            val fileAddress = (undoLog as? FileViewUndoLog)?.fileAddress
            ModificationProcessor.logger.error("Could not find document ${logData.documentId} $fileAddress. Skipped undoing changes in that document.")
            return emptyList()
          }
          // Document logs are expected to resolve only to DocumentUndoGroup. Any other type fails
          // the cast.
          val changes = homogeneousPart.map { ref -> undoLog.resolve(ref) as DocumentUndoGroup }
          val undoOperation = prepareUndoOperationForDocument(document, changes)
          // If the inverted edits cancel out, no request is emitted.
          if (undoOperation.operation.isIdentity()) {
            return emptyList()
          }
          return listOf(DocumentOperationRequest(logData.documentId, undoOperation))
        }
        is FileViewLogDataReference -> {
          val changes = homogeneousPart.map { ref -> undoLog.resolve(ref) as FileUndoGroupView }
          // The file-view groups are joined in part order into one change sequence, which is then
          // inverted as a whole.
          return listOf(ConsequentContentChanges(logData.fileAddress, changes.map { it.operation }).inverse())
        }
        is FileTreeViewLogDataReference -> {
          val treeChanges = homogeneousPart.map { ref -> undoLog.resolve(ref) as FileTreeUndoGroupView }
          return buildUndoModificationRequest(treeChanges)
        }
        else -> throw IllegalArgumentException("unknown undo log class: $logData")
      }
    }
  }

  /**
   * Builds the closure of groups that must be undone together. On each pass it adds every group's
   * companion groups, plus the entries on its undo or redo stack whose index compares at or above
   * the group. takeWhile stops at the first lower entry. The loop ends on a pass where addAll adds
   * nothing new.
   */
  fun GlobalUndoModel.buildClosure(isRedo: Boolean, seed: Collection<UndoGroupReference>): GlobalUndoInfo {
    val result = seed.toMutableSet()
    // pull in companion groups and the groups stacked on top of each one until nothing new is added
    do {
      val addition = HashSet<UndoGroupReference>()
      for (current in result) {
        addition.addAll(companionGroups(current))
        val undoLog = getUndoLog(current)
        addition.addAll(undoLog.asUndoStack(isRedo)
                          .takeWhile { entry -> undoLog.indicesComparator.compare(entry.index, current) >= 0 }
                          .map { entry -> entry.index })
      }
    } while (result.addAll(addition))
    // The result is grouped by the index of the last entry in each reference's log, which acts as
    // the primary. last()!! throws if that log is empty.
    val byPrimary = result.groupBy { ref -> getUndoLog(ref).last()!!.index }
    // Each bucket is sorted with its primary's log comparator, giving one ordered list per log.
    return GlobalUndoInfo(byPrimary.map { (primary, refs) -> refs.sortedWith(getUndoLog(primary).indicesComparator) })
  }

  /**
   * The flow is cold. A new collector is created and run on each collection, and nothing happens
   * before that.
   */
  override suspend fun completeGlobalUndo(userId: UID, groupsToUndo: List<UndoGroupReference>, alreadyCreatedGroupRef: UndoGroupReference?, isRedo: Boolean): Flow<UndoApi.GlobalUndoEvent> =
    flow {
      CompleteGlobalUndoCollector(userId, this@UndoApiImpl, isRedo, groupsToUndo, alreadyCreatedGroupRef).invoke(this)
    }
  
  suspend fun setGlobalLogRef(user: UserEntity,
                                      primaryUndoGroup: UndoGroupReference,
                                      globalLogPosition: Long) {
    // The global log reference is stored inside a single change transaction.
    change { SetGlobalLogRefAction(primaryUndoGroup, user, globalLogPosition).invoke(this) }
  }

  /**
   * Only the key type differs between undo and redo. The reverted references and description are
   * passed through unchanged.
   */
  fun createUndoGroupKey(
    isRedo: Boolean,
    reverted: List<UndoGroupReference>,
    description: String?,
  ): UndoGroupKey =
    if (isRedo) RedoUndoGroupKey(reverted, description) else UndoUndoGroupKey(reverted, description)


  override suspend fun getGlobalPatch(userId: UID, globalGroupRef: Long): Flow<UndoApi.PatchDelta> {
    // Throws if no user has this id.
    val user = lookupOne(UserEntity::class, userUidProperty, userId)!!
    val undoModel = user.globalUndoModel
    val companions = undoModel.companionGroups(globalGroupRef)
    // Companion groups of the given global position are grouped by their log's last entry index.
    // The LinkedHashMap keeps the order in which companions were first met.
    val companionsByPrimary = companions.groupByTo(LinkedHashMap()) { companion ->
      undoModel.getUndoLog(companion).last()!!.index
    }
    // flatMapConcat emits each primary's patch deltas fully before starting the next one.
    return companionsByPrimary.entries.asFlow().flatMapConcat(globalPatchTransform(undoModel))
  }

  /**
   * A mutable accumulator for one global command. changes pairs each result with the undo tracks
   * it touches. attributes holds the group attributes per track, and a later change on the same
   * track overwrites them.
   */
  data class GlobalDiffSession(
    val attributes: MutableMap<UndoLogDataReference, UndoGroupAttributes>,
    val globalLogPosition: GlobalUndoLogRef,
    val changes: MutableList<Pair<FileModificationResult, List<UndoLogDataReference>>>,
  ) {
    fun recordChange(change: DocumentModificationResult) {
      // A document change is indexed under its own document group's log data. No attributes are
      // recorded for it.
      changes.add(change to listOf(change.documentGroup.logData))
    }

    private fun recordChange(change: FileChange, undoGroupKey: UndoGroupAttributes) {
      // A file change is always indexed under its file-view track. It is also indexed under the
      // single file-tree track when the operation affects the tree.
      val tracks = listOfNotNull(
        FileViewLogDataReference(change.fileAddress),
        FileTreeViewLogDataReference.takeIf { change.operation.affectsFileTree },
      )
      tracks.forEach { track ->
        attributes[track] = undoGroupKey
      }
      changes.add(change to tracks)
    }

    private fun recordChange(change: DocumentMoveResult) {
      // A move is indexed only under the file-tree track.
      changes.add(change to listOf(FileTreeViewLogDataReference))
    }


    fun recordChange(change: FileModificationResult, undoGroupKey: UndoGroupAttributes) {
      // Empty results are dropped and leave no entry in changes.
      when (change) {
        is EmptyModificationResult -> {}
        is DocumentModificationResult -> recordChange(change)
        is FileChange -> recordChange(change, undoGroupKey)
        is DocumentMoveResult -> recordChange(change)
      }
    }
  }

  context(ChangeScope)
  internal fun startGlobalCommandSession(user: UserEntity): GlobalDiffSession {
    // The new group goes at the current log size, the slot just past the last entry.
    val globalLogPosition = user.globalUndoLog.size()
    // An uncommitted empty placeholder reserves the slot before any change is collected. The
    // finished group later overwrites the same position.
    user.updateGlobalUndoLog(globalLogPosition, GlobalUndoGroup(attributes = emptyMap(), committed = false, changes = emptyList(), referencedFrom = emptyMap()))
    return GlobalDiffSession(LinkedHashMap(), GlobalUndoLogRef(globalLogPosition), ArrayList())
  }

  context(ChangeScope)
  internal fun finishGlobalCommandSession(user: UserEntity,
                                                 session: GlobalDiffSession) {
    session.run {
      // Inverts the session data into a map from each track to positions in changes. Example: a
      // tree-affecting change to file f followed by a move gives file view f mapped to [0] and the
      // file tree mapped to [0, 1].
      val referencedFrom: Map<UndoLogDataReference, List<Int>> = changes
        .flatMapIndexed { index, change -> change.second.map { track -> track to index } }
        .groupByTo(LinkedHashMap(), { it.first }, { it.second })
      val globalUndoGroup = GlobalUndoGroup(
        attributes = attributes,
        committed = true,
        changes = changes.map { it.first },
        referencedFrom = referencedFrom)
      // Writes the committed group over the placeholder reserved when the session started.
      user.updateGlobalUndoLog(globalLogPosition.position, globalUndoGroup)
    }
  }

  override suspend fun recordPatch(userId: UID, changes: Flow<FileModificationResult>, undoGroupKey: UndoGroupAttributes) {
    val user = lookupOne(UserEntity::class, userUidProperty, userId)!!
    val session = change { startGlobalCommandSession(user) }
    // The finally block runs whether the flow completes, throws or is cancelled, so the reserved
    // slot is always filled with whatever was collected.
    try {
      changes.collect { change -> session.recordChange(change, undoGroupKey) }
    }
    finally {
      // Content lists are created before the group is committed to the log.
      performCommit(ContentStorageService.service()!!, session)
      change { finishGlobalCommandSession(user, session) }
    }
  }

  override suspend fun startSession(
    userId: UID,
    undoGroupKey: UndoGroupAttributes,
    operations: Flow<UndoApi.UndoOperation>,
  ) {
    val user = lookupOne(UserEntity::class, userUidProperty, userId)!!
    val session = change { startGlobalCommandSession(user) }
    // The session is opened in its own transaction and handed to the saga, which receives it along
    // with the operations flow. The session is not finished here.
    saga(pluginScope) { StartSessionSaga(operations, session, this@UndoApiImpl, user, undoGroupKey).invoke(this) }
  }

  override suspend fun applyDiff(userId: UID, globalDiff: GlobalDiff, groupKey: UndoGroupAttributes): Flow<UndoApi.GlobalUndoEvent> =
    flow {
      ApplyDiffCollector(userId, globalDiff, this@UndoApiImpl, groupKey).invoke(this)
    }
  
  internal suspend fun applyGlobalDiff(
    globalDiff: GlobalDiff,
    user: UserEntity,
    groupKey: UndoGroupAttributes,
    session: GlobalDiffSession
  ) {
    // Parts of the diff are applied in a fixed order: moves, then document edits, file edits,
    // added files and removed files. Every request goes through applyModificationUntilSuccess with
    // the same session.
    for ((fileAddress, newAddress) in globalDiff.movedFiles) {
      if (logger.isTraceEnabled) logger.trace("  moving file $fileAddress -> $newAddress")
      ModificationProcessor.applyModificationUntilSuccess(user, FileMoveRequest(fileAddress, newAddress), groupKey, session)
    }

    for ((docId, diff) in globalDiff.changedDocuments) {
      if (logger.isTraceEnabled) logger.trace("  changing doc $docId : ${diff.toString().take(500)}")
      ModificationProcessor.applyModificationUntilSuccess(user, DocumentOperationRequest(docId, diff), groupKey, session)
    }

    for ((fileAddress, diff) in globalDiff.changedFiles) {
      if (logger.isTraceEnabled) logger.trace("  changing file $fileAddress : ${diff.toString().take(500)}")
      // A file backed by a document is edited through that document, versioned at its current
      // timestamp. Otherwise a file-level request is used.
      val documentFile = lookupOne(DocumentFileEntity::class, documentFileProp, fileAddress)
      val changedDocument = documentFile?.document
      if (changedDocument != null) {
        ModificationProcessor.applyModificationUntilSuccess(user, DocumentOperationRequest(changedDocument.uid, VersionedOperation(changedDocument.timestamp, diff)), groupKey, session)
      } else {
        ModificationProcessor.applyModificationUntilSuccess(user, FileOperationRequest(fileAddress, diff), groupKey, session)
      }
    }

    for ((fileAddress, content) in globalDiff.addedFiles) {
      if (logger.isTraceEnabled) logger.trace("  adding file $fileAddress : ${content.take(500)}")
      // Uses the charset of an existing file entity if there is one, or the default. A null old
      // content marks the change as an addition.
      val charset = lookupOne(DocumentFileEntity::class, documentFileProp, fileAddress)?.readCharset.toJavaCharsetOrDefault()
      ModificationProcessor.applyModificationUntilSuccess(user, RebasedChange(fileAddress, oldContent = null, newContent = content, charset), groupKey, session)
    }

    for ((fileAddress, content) in globalDiff.removedFiles) {
      if (logger.isTraceEnabled) logger.trace("  deleting file $fileAddress")
      val documentFile = lookupOne(DocumentFileEntity::class, documentFileProp, fileAddress)
      // The removed content is encoded with the file's charset and stored as a blob. The change
      // then runs from that blob to null content.
      val contentBlob = Blob(content.toByteArray(documentFile?.readCharset.toJavaCharsetOrDefault()))
      ModificationProcessor.applyModificationUntilSuccess(user, ConsequentContentChanges(fileAddress, listOf(ContentChange(ContentStorageService.service()!!.createBlob(contentBlob, documentFile?.readCharset), null))), groupKey, session)
    }
  }

  internal suspend fun performCommit(
    contentStorageApi: ContentStorageApi,
    session: GlobalDiffSession
  ) {
    // Only file changes are stored: first a list of their before contents, then one of their after
    // contents. Entries whose content is null are left out of each list.
    contentStorageApi.createFileList(
      listEntries = session.changes.map { it.first }.filterIsInstance<FileChange>().mapNotNull { fileModification ->
        fileModification.operation.contentBefore?.let { content ->
          ContentStorageApi.FileListEntry(fileModification.fileAddress, content, null)
        }
      }
    )
    contentStorageApi.createFileList(
      listEntries = session.changes.map { it.first }.filterIsInstance<FileChange>().mapNotNull { fileModification ->
        fileModification.operation.contentAfter?.let { content ->
          ContentStorageApi.FileListEntry(fileModification.fileAddress, content, null)
        }
      }
    )
  }
}
