// Stand-in for the platform's global undo model (fleet.common.document): holds only what src/main calls.
package fleet.common.document

import andel.undo.DocumentUndoGroup
import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroup
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.UndoLog
import andel.undo.UndoLogData
import andel.undo.UndoLogDataReference
import andel.undo.UndoLogEntry
import fleet.api.FileAddress
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.api.workspace.document.UndoApi.FileModificationResult.DocumentModificationResult
import fleet.api.workspace.document.UndoApi.FileModificationResult.FileChange
import fleet.common.user.UserEntity
import fleet.kernel.byUidOrNull
import fleet.util.UID
import fleet.util.bifurcan.List as BifurcanList

/**
 * One command in a user's global undo log: what it changed, and for each track (document log, file view,
 * file tree) the group attributes and the indices of its changes there.
 */
data class GlobalUndoGroup(
  val attributes: Map<UndoLogDataReference, UndoGroupAttributes>,
  val committed: Boolean,
  val changes: List<FileModificationResult>,
  val referencedFrom: Map<UndoLogDataReference, List<Int>>,
)

/** The track of one file's changes made by global commands; its groups are numbered by global position. */
data class FileViewLogDataReference(val fileAddress: FileAddress) : UndoLogDataReference

/** The track of file creations, deletions and moves made by global commands. */
data object FileTreeViewLogDataReference : UndoLogDataReference

/** One global command's changes of one file, as one change. */
class FileUndoGroupView(override val attributes: UndoGroupAttributes, val operation: ContentChange) : UndoGroup

/** One global command's file-tree changes. */
class FileTreeUndoGroupView(
  override val attributes: UndoGroupAttributes,
  val operations: List<FileModificationResult>,
  val globalGroup: Long,
) : UndoGroup

val UserEntity.globalUndoLog: BifurcanList<GlobalUndoGroup> get() = globalUndoGroups ?: BifurcanList.empty()

/** Sets the group at [position], or appends it when [position] is the log's size. */
fun UserEntity.updateGlobalUndoLog(position: Long, group: GlobalUndoGroup) {
  val log = globalUndoLog
  globalUndoGroups = if (position == log.size()) log.addLast(group) else log.set(position, group)
}

val UserEntity.globalUndoModel: GlobalUndoModel get() = GlobalUndoModel(uid, globalUndoLog)

/** A user's undo logs as they are now: the document logs (read once each) and the tracks of the global log. */
class GlobalUndoModel internal constructor(private val userId: UID, private val log: BifurcanList<GlobalUndoGroup>) {
  private val logs = HashMap<UndoLogDataReference, UndoLog>()

  fun getUndoLog(ref: UndoGroupReference): UndoLog = logs.getOrPut(ref.logData) {
    when (val data = ref.logData) {
      is DocumentUndoLogDataReference ->
        DocumentUndoLog(data, (byUidOrNull(data.documentId) as DocumentEntity?)?.undoLogs?.get(userId) ?: UndoLogData.EMPTY)
      is FileViewLogDataReference -> FileViewUndoLog(data.fileAddress, log)
      else -> TrackUndoLog(data, log)
    }
  }

  /** The groups the global command at [globalPosition] made, in the order it made them. */
  fun companionGroups(globalPosition: Long): Iterable<UndoGroupReference> {
    if (globalPosition !in 0 until log.size()) return emptyList()
    val group = log.nth(globalPosition)
    return group.changes.flatMapIndexed { i, change ->
      if (change is DocumentModificationResult) listOf(change.documentGroup)
      else group.referencedFrom.keys.filter { i in group.changesOn(it) }.map { UndoGroupReference(it, globalPosition) }
    }.distinct()
  }

  /** [ref] and the groups made by the same global commands. */
  fun companionGroups(ref: UndoGroupReference): Collection<UndoGroupReference> {
    val globals = (resolve(ref) as? DocumentUndoGroup)?.globalGroups ?: listOf(ref.undoGroupPosition)
    return linkedSetOf(ref) + globals.flatMap { companionGroups(it) }
  }
}

fun GlobalUndoModel.resolve(ref: UndoGroupReference): UndoGroup = getUndoLog(ref).resolve(ref)

private class DocumentUndoLog(private val data: DocumentUndoLogDataReference, private val log: UndoLogData) : UndoLog {
  override val entries = (0 until log.size).map { UndoLogEntry(UndoGroupReference(data, it)) }
  override fun resolve(ref: UndoGroupReference) = log.nth(ref.undoGroupPosition)
}

/** The committed global groups that have changes on [track], numbered by their global position. */
open class TrackUndoLog internal constructor(private val track: UndoLogDataReference, private val log: BifurcanList<GlobalUndoGroup>) : UndoLog {
  override val entries = (0 until log.size())
    .filter { log.nth(it).committed && log.nth(it).changesOn(track).isNotEmpty() }
    .map { UndoLogEntry(UndoGroupReference(track, it)) }

  override fun resolve(ref: UndoGroupReference): UndoGroup {
    val group = log.nth(ref.undoGroupPosition)
    val attributes = group.attributes[track] ?: UndoGroupAttributes()
    val changes = group.changesOn(track).map { group.changes[it] }
    if (track !is FileViewLogDataReference) return FileTreeUndoGroupView(attributes, changes, ref.undoGroupPosition)
    val contents = changes.map { (it as FileChange).operation }
    return FileUndoGroupView(attributes, ContentChange(
      contents.first().contentBefore, contents.last().contentAfter, contents.first().directoryBefore,
      contents.last().directoryAfter, contents.firstNotNullOfOrNull { it.fileAttributes }))
  }
}

/**
 * The indices of this group's changes that [track] undoes: a file's own track takes its content, creation and
 * deletion, the tree track directories and document moves, so that no change is undone twice.
 */
private fun GlobalUndoGroup.changesOn(track: UndoLogDataReference): List<Int> = referencedFrom[track].orEmpty().filter {
  val change = changes[it]
  val directory = change is FileChange && (change.operation.directoryBefore || change.operation.directoryAfter)
  when (track) {
    is FileViewLogDataReference -> !directory
    FileTreeViewLogDataReference -> directory || change !is FileChange
    else -> true
  }
}

class FileViewUndoLog internal constructor(val fileAddress: FileAddress, log: BifurcanList<GlobalUndoGroup>) :
  TrackUndoLog(FileViewLogDataReference(fileAddress), log)

/** The file existed (as content or a directory) before and not after. */
fun isDeletion(c: ContentChange): Boolean =
  (c.contentBefore != null || c.directoryBefore) && c.contentAfter == null && !c.directoryAfter

fun isCreation(c: ContentChange): Boolean =
  c.contentBefore == null && !c.directoryBefore && (c.contentAfter != null || c.directoryAfter)

val ContentChange.affectsFileTree: Boolean get() = isCreation(this) || isDeletion(this)

/** Checks a user's logs: document groups within their document's history, global positions within the global log. */
object UndoConsistency {
  fun checkAll(user: UserEntity): List<String> {
    val globalSize = user.globalUndoLog.size()
    return DocumentEntity.all().flatMap { doc ->
      doc.getUndoLog(user).groups.withIndex().mapNotNull { (i, g) ->
        val ok = g.entryIndexFrom <= g.entryIndexTo && g.entryIndexTo <= doc.timestamp &&
                 g.entryIndices.all { it in g.entryIndexFrom until g.entryIndexTo } && g.globalGroups.all { it in 0 until globalSize }
        if (ok) null else "document ${doc.uid} group $i of user ${user.uid} is out of range: $g"
      }
    }
  }
}
