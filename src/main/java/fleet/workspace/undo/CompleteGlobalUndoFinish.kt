/*
 * Wraps finishGlobalCommandSession as a function of ChangeScope, so a global diff session for a
 * user can be closed inside a database change. globalDiffSessionCleanupAction builds that wrapper
 * and runs it at once on its own receiver.
 */
package fleet.workspace.undo

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.user.UserEntity

private class CompleteGlobalUndoFinish(private val impl: UndoApiImpl,
                                       private val user: UserEntity,
                                       private val session: UndoApiImpl.GlobalDiffSession) : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope): Unit {
    with(impl) {
      with(changeScope) {
        finishGlobalCommandSession(user, session)
      }
    }
  }
}

internal fun ChangeScope.globalDiffSessionCleanupAction(undoApi: UndoApiImpl, user: UserEntity, session: UndoApiImpl.GlobalDiffSession) =
  CompleteGlobalUndoFinish(undoApi, user, session).invoke(this)
