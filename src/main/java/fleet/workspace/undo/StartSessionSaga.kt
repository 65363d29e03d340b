/*
 * Drives one global undo session. It collects a flow of undo operations through
 * UndoOperationCollector, then runs a final commit. A shared list carries the changes from commits
 * made partway through the flow, and a job completion handler finishes the session however the job
 * ends.
 */
package fleet.workspace.undo

import andel.undo.UndoGroupAttributes
import andel.undo.UndoLogDataReference
import fleet.api.workspace.document.UndoApi
import fleet.common.undo.ContentStorageService
import fleet.common.user.UserEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.Flow

// Saga body that applies the undo operations of a global session and commits the result
internal class StartSessionSaga(
  private val operations: Flow<UndoApi.UndoOperation>,
  private val globalDiffSession: UndoApiImpl.GlobalDiffSession,
  private val undoApi: UndoApiImpl,
  private val user: UserEntity,
  private val undoGroupKey: UndoGroupAttributes
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Finish the session once the saga job completes
    val committedChanges = mutableListOf<Pair<UndoApi.FileModificationResult, List<UndoLogDataReference>>>()

    // This is registered before collecting, so it also fires if collection throws or is cancelled,
    // and then it gets whatever is still in the shared list.
    scope.coroutineContext.job.invokeOnCompletion(
      SessionCompletionHandler(globalDiffSession, committedChanges, undoApi, user)
    )

    operations.collect(
      UndoOperationCollector(undoApi, user, undoGroupKey, globalDiffSession, committedChanges)
    )

    // Puts the changes from earlier commits back into the session, then empties the list so the
    // completion handler does not add them a second time.
    globalDiffSession.changes.addAll(committedChanges)
    committedChanges.clear()

    // Throws NullPointerException if no content storage service is available.
    val contentStorageApi = ContentStorageService.service()!!
    undoApi.performCommit(contentStorageApi, globalDiffSession)
  }
}
