// Stand-in for the platform's undo groups (andel.undo): holds only what src/main calls.
package andel.undo

import andel.EditLog
import andel.operation.Operation
import andel.operation.compose
import andel.operation.invert
import andel.operation.transform

/** Immutable attributes of an undo group. */
data class UndoGroupAttributes(val map: Map<Key<*>, Any?> = emptyMap()) {
  data class Key<T>(val name: String)

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: Key<T>): T? = map[key] as T?

  fun <T> with(key: Key<T>, value: T) = UndoGroupAttributes(map + (key to value))

  companion object {
    val description = Key<String>("description")
    /** Positions in the user's global undo log of the commands that made the group. */
    val globalGroups = Key<List<Long>>("globalGroups")
    val undoOf = Key<List<UndoGroupReference>>("undoOf")
    val redoOf = Key<List<UndoGroupReference>>("redoOf")
  }
}

/** Says what an undo (or redo) group reverts. */
sealed class UndoGroupKey(
  private val kind: UndoGroupAttributes.Key<List<UndoGroupReference>>,
  private val reverted: List<UndoGroupReference>,
  private val description: String?,
) {
  fun toAttributes(): UndoGroupAttributes =
    UndoGroupAttributes(mapOf(kind to reverted) + listOfNotNull(description?.let { UndoGroupAttributes.description to it }))
}

class UndoUndoGroupKey(reverted: List<UndoGroupReference>, description: String?) :
  UndoGroupKey(UndoGroupAttributes.undoOf, reverted, description)

class RedoUndoGroupKey(reverted: List<UndoGroupReference>, description: String?) :
  UndoGroupKey(UndoGroupAttributes.redoOf, reverted, description)

/**
 * The edits one command made in a document: versions [entryIndexFrom, entryIndexTo) of its edit log,
 * of which [entryIndices] are the command's own (others' edits may interleave).
 */
data class DocumentUndoGroup(
  override val attributes: UndoGroupAttributes,
  val entryIndexFrom: Long,
  val entryIndexTo: Long,
  val entryIndices: List<Long>,
) : UndoGroup {
  val globalGroups: List<Long> get() = attributes[UndoGroupAttributes.globalGroups] ?: emptyList()
}

/** One user's undo log of one document; [openForMerge]: its last group's command is still running and takes new edits. */
data class UndoLogData(val groups: List<DocumentUndoGroup>, val openForMerge: Boolean) {
  val size: Long get() = groups.size.toLong()

  fun nth(pos: Long): DocumentUndoGroup = groups[pos.toInt()]

  /** Replaces the group at [UndoLogChange.position], or appends it there when that is [size]. */
  fun apply(change: UndoLogChange): UndoLogData = UndoLogData(
    if (change.position == size) groups + change.group
    else groups.toMutableList().also { it[change.position.toInt()] = change.group },
    change.openForMerge)

  class UndoLogChange(val group: DocumentUndoGroup, val position: Long, val openForMerge: Boolean)

  companion object {
    val EMPTY = UndoLogData(emptyList(), false)
  }
}

/** The groups a global undo reverts, one list per undo log, each in its log's order. */
data class GlobalUndoInfo(val includedGroupsByLog: List<List<UndoGroupReference>>)

/** A position in a user's global undo log. */
@JvmInline
value class GlobalUndoLogRef(val value: Long)

val GlobalUndoLogRef.position: Long get() = value

/**
 * An operation on version [to] that reverts the edits [indices] of [editLog] (all in [from, to)) and keeps
 * the others: walking forward, a reverted edit is put first, inverted; the result is rebased over a kept one.
 */
fun composeSpreadInverted(editLog: EditLog, from: Long, to: Long, indices: List<Long>): Operation {
  val reverted = indices.toSet()
  var undo = Operation(emptyList())
  for (v in from until to) {
    val edit = editLog.edits.nth(v)
    undo = if (v in reverted) compose(listOf(edit.invert(), undo)) else transform(undo, edit)
  }
  return undo
}
