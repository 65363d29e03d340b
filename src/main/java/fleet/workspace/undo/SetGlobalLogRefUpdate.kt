/*
 * A shared-change action that writes an updated undo group into the primary document's undo log
 * for the user. It places the group at the primary group's position and keeps the log's existing
 * openForMerge flag.
 */
package fleet.workspace.undo

import andel.undo.DocumentUndoGroup
import andel.undo.UndoGroupReference
import andel.undo.UndoLogData
import fleet.common.document.DocumentEntity
import fleet.common.document.updateUndoLog
import fleet.common.user.UserEntity
import fleet.kernel.SharedChangeScope

internal class SetGlobalLogRefUpdate(private val primaryDocument: DocumentEntity,
                                    private val updatedGroup: DocumentUndoGroup,
                                    private val primaryUndoGroup: UndoGroupReference,
                                    private val undoLog: UndoLogData,
                                    private val user: UserEntity) : Function1<SharedChangeScope, Unit> {
  override fun invoke(changeScope: SharedChangeScope) {
    updateUndoLog(primaryDocument,
                  changeScope,
                  UndoLogData.UndoLogChange(updatedGroup, primaryUndoGroup.undoGroupPosition, undoLog.openForMerge),
                  user)
  }

}
