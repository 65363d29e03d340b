/*
 * Runs inside a ChangeScope and passes its undo API, user and global diff session to
 * globalDiffSessionCleanupAction to finish the session.
 */
package fleet.workspace.undo

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.user.UserEntity

internal class FinishGlobalSessionAction(
  private val undoApi: UndoApiImpl,
  private val user: UserEntity,
  private val globalDiffSession: UndoApiImpl.GlobalDiffSession
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.globalDiffSessionCleanupAction(undoApi, user, globalDiffSession)
  }
}
