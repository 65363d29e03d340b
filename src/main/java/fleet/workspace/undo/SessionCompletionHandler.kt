package fleet.workspace.undo

import andel.undo.UndoLogDataReference
import fleet.api.workspace.document.UndoApi
import fleet.common.user.UserEntity

// Runs when the session job completes: hands committed changes back and finishes the session
internal class SessionCompletionHandler(
  private val globalDiffSession: UndoApiImpl.GlobalDiffSession,
  private val committedChanges: MutableList<Pair<UndoApi.FileModificationResult, List<UndoLogDataReference>>>,
  private val undoApi: UndoApiImpl,
  private val user: UserEntity
) : (Throwable?) -> Unit {
  /**
   * Runs on every completion, including failure and cancellation. The throwable is ignored, so
   * changes committed so far are always handed back and the session is always finished.
   */
  override fun invoke(throwable: Throwable?) {
    globalDiffSession.changes.addAll(committedChanges)
    undoApi.pluginScope.changeAsync(FinishGlobalSessionAction(undoApi, user, globalDiffSession))
  }
}
