// Stand-in for the platform's document editing and per-document undo logs (fleet.common.document): holds only what src/main calls.
package fleet.common.document

import andel.editor.MutableDocument
import andel.editor.SimpleDocumentState
import andel.operation.Operation
import andel.undo.DocumentUndoGroup
import andel.undo.UndoGroupAttributes
import andel.undo.UndoLogData
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Instruction
import com.jetbrains.rhizomedb.impl.entity
import fleet.api.workspace.document.VersionedOperation
import fleet.common.user.UserEntity
import fleet.kernel.SharedChangeScope
import fleet.kernel.byUidOrNull
import fleet.kernel.shared
import fleet.util.UID
import fleet.util.openmap.BoundedOpenMap

/** Applies [operation] to the document [documentId] and logs it as edit [editId]; CodeInsight reads these from a transaction. */
class SharedChangeDocument(val documentId: UID, val operation: Operation, val editId: UID) : Instruction {
  override fun apply(scope: ChangeScope) {
    val document = byUidOrNull(documentId) as DocumentEntity
    document.text = document.text.edit(operation)
    document.editLogEntity.editLog = document.editLog.append(operation, editId)
  }
}

/** An edit of the document with eid [documentEid], made on its current text; [seed] is not needed in one process. */
class ChangeDocument(val documentEid: EID, val editId: UID, val operation: Operation, val seed: Long) : Instruction {
  override fun apply(scope: ChangeScope) {
    scope.mutate(SharedChangeDocument((entity(documentEid) as DocumentEntity).uid, operation, editId))
  }
}

/** The operation with the version it was made on is all `andel.rebase` needs. */
@Suppress("UnusedReceiverParameter", "UNUSED_PARAMETER")
fun VersionedOperation.captureOperation(state: SimpleDocumentState): VersionedOperation = this

fun MutableDocument.applyDiff(op: VersionedOperation) = edit(op)

/**
 * Opens a command of [user] on this document: a new group at the end of the user's undo log, made by
 * the global command at [globalLogPosition], that takes the edits made until it is closed. [mergeKey] (merging
 * with the previous group) is not modelled.
 */
fun DocumentEntity.startCommand(
  change: ChangeScope,
  user: UserEntity,
  attributes: UndoGroupAttributes,
  mergeKey: Any?,
  globalLogPosition: Long,
): AutoCloseable {
  val log = getUndoLog(user)
  val group = DocumentUndoGroup(attributes.with(UndoGroupAttributes.globalGroups, listOf(globalLogPosition)), timestamp, timestamp, emptyList())
  change.shared { updateUndoLog(this@startCommand, this, UndoLogData.UndoLogChange(group, log.size, true), user) }
  return AutoCloseable {
    val open = getUndoLog(user)
    change.shared { updateUndoLog(this@startCommand, this, UndoLogData.UndoLogChange(open.groups.last(), open.size - 1, false), user) }
  }
}

/** Runs [body] on the document, writes the edits it made, and adds them to the group of every open command; [meta] changes nothing here. */
fun DocumentEntity.mutate(change: ChangeScope, meta: BoundedOpenMap<DocumentEntity, Any>, body: (MutableDocument) -> Unit) {
  val from = timestamp
  val edited = MutableDocument(text, editLog).also(body).editLog
  val to = edited.timestamp
  for (v in from until to) change.mutate(SharedChangeDocument(uid, edited.edits.nth(v), edited.ids.nth(v)))
  val logs = undoLogs.orEmpty().filterValues { it.openForMerge }.mapValues { (_, log) ->
    val group = log.groups.last()
    log.apply(UndoLogData.UndoLogChange(group.copy(entryIndexTo = to, entryIndices = group.entryIndices + (from until to)), log.size - 1, true))
  }
  if (logs.isNotEmpty()) change.shared { undoLogs = undoLogs.orEmpty() + logs }
}

fun DocumentEntity.getUndoLog(user: UserEntity): UndoLogData = undoLogs?.get(user.uid) ?: UndoLogData.EMPTY

fun updateUndoLog(doc: DocumentEntity, scope: SharedChangeScope, change: UndoLogData.UndoLogChange, user: UserEntity) {
  doc.undoLogs = doc.undoLogs.orEmpty() + (user.uid to doc.getUndoLog(user).apply(change))
}

/** Runs [body] in the shared part of the change (documents are shared). */
fun ChangeScope.maybeShared(entity: DocumentEntity, body: (SharedChangeScope) -> Unit) = shared { body(this) }
