/*
 * Wraps startGlobalCommandSession as a function of ChangeScope. globalDiffSessionAction builds it
 * and runs it at once on its own receiver, and returns the new GlobalDiffSession for the given
 * user.
 */
package fleet.workspace.undo

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.user.UserEntity

private class CompleteGlobalUndoSession(private val impl: UndoApiImpl,
                                        private val user: UserEntity) : Function1<ChangeScope, UndoApiImpl.GlobalDiffSession> {
  override fun invoke(changeScope: ChangeScope): UndoApiImpl.GlobalDiffSession {
    return with(impl) {
      with(changeScope) {
        startGlobalCommandSession(user)
      }
    }
  }
}

internal fun ChangeScope.globalDiffSessionAction(undoApi: UndoApiImpl, user: UserEntity): UndoApiImpl.GlobalDiffSession =
  CompleteGlobalUndoSession(undoApi, user).invoke(this)
