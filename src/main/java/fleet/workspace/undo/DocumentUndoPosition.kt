package fleet.workspace.undo

import andel.editor.MutableDocument
import andel.undo.UndoGroupAttributes
import andel.undo.position
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.applyDiff
import fleet.common.document.getUndoLog
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.common.user.UserEntity
import fleet.util.openmap.BoundedOpenMap

internal class DocumentUndoPosition(
  private val document: DocumentEntity,
  private val user: UserEntity,
  private val undoGroupKey: UndoGroupAttributes,
  private val globalDiffSession: UndoApiImpl.GlobalDiffSession,
  private val modification: DocumentOperationRequest,
) : (ChangeScope) -> Long {
  override fun invoke(change: ChangeScope): Long {
    // The command is started at the position of the global diff session's log, so the recorded
    // undo entry lines up with that shared history.
    document.startCommand(
      change,
      user,
      undoGroupKey,
      null,
      globalDiffSession.globalLogPosition.position,
    ).use {
      // The mutation runs inside `use`, so the command is closed after the mutation even if it
      // throws, before the log size is read.
      document.mutate(change, BoundedOpenMap.empty(), UndoPositionMutation(modification))
    }

    // index of the entry just added to the user's undo log
    return document.getUndoLog(user).size - 1L
  }
}

/**
 * Applies the requested operation to the document being mutated.
 */
internal class UndoPositionMutation(private val modification: DocumentOperationRequest) : (MutableDocument) -> Unit {
  override fun invoke(document: MutableDocument) = document.applyDiff(modification.operation)
}

/**
 * Applies [operation] to [document] as a command of this session; returns the index of its undo group.
 */
context(ChangeScope)
internal fun UndoApiImpl.GlobalDiffSession.applyOperation(document: DocumentEntity, user: UserEntity, undoGroupKey: UndoGroupAttributes,
                                                          operation: VersionedOperation): Long =
  DocumentUndoPosition(document, user, undoGroupKey, this, DocumentOperationRequest(document.uid, operation)).invoke(this@ChangeScope)
