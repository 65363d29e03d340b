/*
 * Opens a global-diff session for the user in one transaction, reports the diff's counts and the
 * session's log position to the collector, and applies the diff. The finally block then commits
 * and cleans up the session, whether applying ended normally or threw.
 */
package fleet.workspace.undo

import andel.undo.UndoGroupAttributes
import andel.undo.position
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.codeinsight.GlobalDiff
import fleet.api.workspace.document.UndoApi
import fleet.common.undo.ContentStorageService
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.util.UID
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies [globalDiff] as one global command of the user, after emitting Started.
 */
class ApplyDiffCollector(private val userId: UID, private val globalDiff: GlobalDiff, private val undoApi: UndoApiImpl, private val groupKey: UndoGroupAttributes) {
  suspend operator fun invoke(collector: FlowCollector<UndoApi.GlobalUndoEvent>) {
    // The user must exist: the !! throws before any session is opened, so nothing needs cleanup in
    // that case.
    val user: UserEntity = lookupOne(UserEntity::class, userUidProperty, userId)!!
    val session = change { globalDiffSessionAction(undoApi, user) }
    try {
      val stats = with(globalDiff) {
        // no undo groups are reverted, so totalGroups is 0
        UndoApi.GlobalCommandStats(changedDocuments.size, null, addedFiles.size, removedFiles.size, movedFiles.size, null,
                                   changedDocuments.size + changedFiles.size, 0)
      }
      // Started is emitted before the diff is applied, so the collector sees the counts before any
      // change lands; if emit throws, the finally block still runs.
      collector.emit(UndoApi.GlobalUndoEvent.Started(stats, session.globalLogPosition.position))
      undoApi.applyGlobalDiff(globalDiff, user, groupKey, session)
    } finally {
      // Runs even when applying fails; ContentStorageService.service() must return a service, or
      // the !! throws here.
      undoApi.performCommit(ContentStorageService.service()!!, session)
      change { globalDiffSessionCleanupAction(undoApi, user, session) }
    }
  }
}
