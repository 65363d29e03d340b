/*
 * Handles each operation emitted during a global session. Diffs are applied and file modifications
 * are recorded against the session under the same undo group key. A commit request commits the
 * session at that point in the flow.
 */
package fleet.workspace.undo

import andel.undo.UndoGroupAttributes
import andel.undo.UndoLogDataReference
import fleet.api.workspace.document.UndoApi
import fleet.common.undo.ContentStorageService
import fleet.common.user.UserEntity
import kotlinx.coroutines.flow.FlowCollector

internal class UndoOperationCollector(
  private val undoApi: UndoApiImpl,
  private val user: UserEntity,
  private val undoGroupKey: UndoGroupAttributes,
  private val globalDiffSession: UndoApiImpl.GlobalDiffSession,
  private val committedChanges: MutableList<Pair<UndoApi.FileModificationResult, List<UndoLogDataReference>>>
) : FlowCollector<UndoApi.UndoOperation> {
  override suspend fun emit(value: UndoApi.UndoOperation) {
    when (value) {
      is UndoApi.UndoOperation.ApplyDiffOperation -> {
        undoApi.applyGlobalDiff(
          value.globalDiff,
          user,
          undoGroupKey,
          globalDiffSession
        )
      }
      is UndoApi.UndoOperation.ApplyFileModification -> {
        globalDiffSession.recordChange(value.fileModificationResult, undoGroupKey)
      }
      UndoApi.UndoOperation.CommitResult -> {
        undoApi.performCommit(
          ContentStorageService.service()!!,
          globalDiffSession
        )
        // After a commit, its changes move out of the session into the shared list, so the
        // session's list holds only changes made since the last commit.
        committedChanges.addAll(globalDiffSession.changes)
        globalDiffSession.changes.clear()
      }
    }
  }
}
