// Stand-in for the platform's undo model (andel.undo): holds only what src/main calls.
package andel.undo

import andel.EditLog
import andel.operation.Operation
import andel.operation.compose
import fleet.util.UID

/** Names one undo log (a track). Implementations are data classes or objects: they are map keys. */
interface UndoLogDataReference

/** One user's undo log of one document. */
data class DocumentUndoLogDataReference(val documentId: UID) : UndoLogDataReference

/** Group number [undoGroupPosition] of the log named by [logData]. */
data class UndoGroupReference(val logData: UndoLogDataReference, val undoGroupPosition: Long) {
  constructor(documentId: UID, position: Long) : this(DocumentUndoLogDataReference(documentId), position)
}

/** What every kind of undo group has. */
interface UndoGroup {
  val attributes: UndoGroupAttributes
}

data class UndoLogEntry(val index: UndoGroupReference)

/** One undo track: its groups in the order they were made. */
interface UndoLog {
  /** Oldest first. */
  val entries: List<UndoLogEntry>

  fun resolve(ref: UndoGroupReference): UndoGroup

  fun last(): UndoLogEntry? = entries.lastOrNull()

  val indicesComparator: Comparator<UndoGroupReference> get() = compareBy { it.undoGroupPosition }

  /** Edits [from, to) of [editLog] as one operation. */
  fun computeComposition(editLog: EditLog, from: Long, to: Long): Operation = compose(editLog.edits(from, to))
}

/**
 * The groups an undo (or, with [isRedo], a redo) would revert next, newest first. The log is replayed:
 * a plain group goes onto the done stack and clears the undone one; a group with `undoOf` takes those
 * groups off done and goes onto undone; a group with `redoOf` takes them off undone and goes onto done.
 */
fun UndoLog.asUndoStack(isRedo: Boolean): Sequence<UndoLogEntry> {
  val done = ArrayList<UndoLogEntry>()
  val undone = ArrayList<UndoLogEntry>()
  for (entry in entries) {
    val attributes = resolve(entry.index).attributes
    val undoOf = attributes[UndoGroupAttributes.undoOf]
    val redoOf = attributes[UndoGroupAttributes.redoOf]
    when {
      undoOf != null -> { done.removeAll { it.index in undoOf }; undone += entry }
      redoOf != null -> { undone.removeAll { it.index in redoOf }; done += entry }
      else -> { done += entry; undone.clear() }
    }
  }
  return (if (isRedo) undone else done).asReversed().asSequence()
}

/** The groups this undo (or redo) group reverted. */
fun UndoGroup.revertedGroups(isRedo: Boolean): List<UndoGroupReference> =
  attributes[if (isRedo) UndoGroupAttributes.redoOf else UndoGroupAttributes.undoOf] ?: emptyList()
