/*
 * Links one undo group in a user's document undo log to a single position in the global undo log.
 * The group is found through its reference, copied with its globalGroups attribute replaced, and
 * the copy is handed to maybeShared together with the document and log it came from.
 */
package fleet.workspace.undo

import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity
import fleet.common.document.getUndoLog
import fleet.common.document.maybeShared
import fleet.common.user.UserEntity
import fleet.kernel.byUidOrNull

// Links the primary document's undo group to a position in the global undo log
internal class SetGlobalLogRefAction(
  private val primaryUndoGroup: UndoGroupReference,
  private val user: UserEntity,
  private val globalLogPosition: Long
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    // Only document-backed log references are handled, and any other kind throws
    // UnsupportedOperationException.
    val logData = primaryUndoGroup.logData as? DocumentUndoLogDataReference
    if (logData == null) {
      throw UnsupportedOperationException()
    }
    // Throws if the document uid no longer resolves, or if it resolves to something that is not a
    // DocumentEntity.
    val primaryDocument = byUidOrNull(logData.documentId)!! as DocumentEntity
    val undoLog = primaryDocument.getUndoLog(user)
    val groupToUpdate = undoLog.nth(primaryUndoGroup.undoGroupPosition)

    // Throws IllegalStateException if the group already names any global group, so this path links
    // a group only when it has no global link yet.
    check(groupToUpdate.globalGroups.isEmpty()) { "Basic undo action is expected not to create global groups immediately" }

    val updatedGroup = groupToUpdate.copy(
      attributes = groupToUpdate.attributes.with(UndoGroupAttributes.globalGroups, listOf(globalLogPosition))
    )

    changeScope.maybeShared(
      primaryDocument,
      SetGlobalLogRefUpdate(primaryDocument, updatedGroup, primaryUndoGroup, undoLog, user)
    )
  }
}
