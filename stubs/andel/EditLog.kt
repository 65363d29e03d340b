// Stand-in for the platform's document history (andel): holds only what src/main calls.
package andel

import andel.editor.SimpleDocumentState
import andel.operation.Operation
import andel.operation.transform
import fleet.api.workspace.document.VersionedOperation
import fleet.util.UID
import fleet.util.bifurcan.List as BifurcanList

/** Anchors (carets, markers) kept across edits; nothing here reads them. */
class AnchorStorage private constructor() {
  companion object {
    private val EMPTY = AnchorStorage()
    fun empty(): AnchorStorage = EMPTY
  }
}

/** A document's edits and their ids, in order. Version v is the text after the first v edits. */
class EditLog(val edits: BifurcanList<Operation>, val ids: BifurcanList<UID>) {
  val timestamp: Long get() = edits.size()

  internal fun append(op: Operation, id: UID) = EditLog(edits.addLast(op), ids.addLast(id))

  internal fun edits(from: Long, to: Long = timestamp): List<Operation> = (from until to).map { edits.nth(it) }

  /** [op], made on version [since], rewritten to apply to the latest version. */
  internal fun rebase(since: Long, op: Operation): Operation = edits(since).fold(op, ::transform)

  companion object {
    fun empty() = EditLog(BifurcanList.empty(), BifurcanList.empty())
  }
}

/** The captured operation rebased over the edits [state] has since its version (not applied). */
fun rebase(captured: VersionedOperation, state: SimpleDocumentState): Operation =
  state.editLog.rebase(captured.sinceVersion, captured.operation)
