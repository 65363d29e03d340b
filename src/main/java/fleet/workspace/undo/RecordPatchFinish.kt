/*
 * Runs finishGlobalCommandSession for a user and a global diff session inside a ChangeScope,
 * putting both impl and the scope in place as receivers.
 */
package fleet.workspace.undo

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.user.UserEntity

private class RecordPatchFinish(private val impl: UndoApiImpl,
                                private val user: UserEntity,
                                private val globalDiffSession: UndoApiImpl.GlobalDiffSession) : Function1<ChangeScope, Unit> {
  override fun invoke(changeScope: ChangeScope): Unit {
    with(impl) {
      with(changeScope) {
        finishGlobalCommandSession(user, globalDiffSession)
      }
    }
  }
}
