// Stand-in for the platform's editor model (andel.editor): holds only what src/main calls.
package andel.editor

import andel.AnchorStorage
import andel.EditLog
import andel.operation.Operation
import andel.text.Text
import andel.undo.UndoLogData
import fleet.api.workspace.document.VersionedOperation
import fleet.util.UID
import fleet.util.openmap.BoundedOpenMap

class SimpleDocumentState(
  val text: Text,
  val editLog: EditLog,
  val anchors: AnchorStorage,
  val undoLog: UndoLogData,
  val meta: BoundedOpenMap<SimpleDocumentState, Any>,
)

/** A document being edited: its text and edit log move on with each [edit]. */
class MutableDocument internal constructor(internal var text: Text, internal var editLog: EditLog) {
  /** Rebases the operation over the edits made since its version, applies it and logs it. */
  fun edit(op: VersionedOperation) {
    val rebased = editLog.rebase(op.sinceVersion, op.operation)
    text = text.edit(rebased)
    editLog = editLog.append(rebased, UID.random())
  }
}

fun SimpleDocumentState.mutate(body: MutableDocument.() -> Unit): SimpleDocumentState {
  val doc = MutableDocument(text, editLog).apply(body)
  return SimpleDocumentState(doc.text, doc.editLog, anchors, undoLog, meta)
}

fun Text.overwriteOperation(newText: String): Operation = Operation.deduceOperation(charSequence().toString(), newText)
