/*
 * Performs a global undo or redo across several undo logs and reports progress to a flow
 * collector. invoke looks up the user, builds a closure of groups from the global undo model, and
 * opens a global diff session inside a change. It then emits a Started event and reverts each
 * log's groups chunk by chunk, emitting a Problem event for each failed modification. A finally
 * block commits the session, cleans it up and logs any broken undo invariants, and
 * performCommitFor carries out the commit step.
 */
package fleet.workspace.undo

import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.position
import andel.undo.revertedGroups

import com.jetbrains.rhizomedb.lookupOne

import fleet.api.errorOrNull
import fleet.api.workspace.document.UndoApi
import fleet.common.document.FileTreeViewLogDataReference
import fleet.common.document.FileViewLogDataReference
import fleet.common.document.UndoConsistency
import fleet.common.document.globalUndoModel
import fleet.common.document.resolve
import fleet.common.undo.ContentStorageService
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.util.UID
import fleet.util.chunkedBy

import kotlinx.coroutines.flow.FlowCollector

class CompleteGlobalUndoCollector(private val userId: UID, private val undoApi: UndoApiImpl, private val isRedo: Boolean, private val groupsToUndo: List<UndoGroupReference>, private val alreadyCreatedGroupRef: UndoGroupReference?) {
  suspend operator fun invoke(collector: FlowCollector<UndoApi.GlobalUndoEvent>) {
    // The non-null assertion throws if no user entity matches userId.
    val user: UserEntity = lookupOne(UserEntity::class, userUidProperty, userId)!!

    // Invariant violations found before starting are only logged, and the undo still proceeds.
    UndoConsistency.checkAll(user).forEach {
      UndoApiImpl.logger.error { "Undo log invariant broken, anyway going to global undo: $it" }
    }

    val undoModel = user.globalUndoModel
    val globalUndoInfo = with(undoApi) { undoModel.buildClosure(isRedo, groupsToUndo) }
    // When a group was already created, groupsToUndo must equal the groups it reverts, or require
    // throws; the description then comes from that group, otherwise from the last group to undo,
    // and may be null.
    val description = if (alreadyCreatedGroupRef != null) {
      val alreadyCreatedGroup = undoModel.resolve(alreadyCreatedGroupRef)
      val revertGroups = alreadyCreatedGroup.revertedGroups(isRedo)
      require(groupsToUndo == revertGroups)
      undoModel.resolve(alreadyCreatedGroupRef).attributes.map[UndoGroupAttributes.description] as String?
    } else {
      undoModel.resolve(groupsToUndo.last()).attributes.map[UndoGroupAttributes.description] as String?
    }

    // A closure over a single log with an already created group must be exactly groupsToUndo; the
    // method then returns without opening a session or emitting any event.
    if (globalUndoInfo.includedGroupsByLog.size == 1 && alreadyCreatedGroupRef != null) {
      require(globalUndoInfo.includedGroupsByLog.single() == groupsToUndo)
      return
    } else {
      val session = change { globalDiffSessionAction(undoApi, user) }
      // Only logs whose last group is a file view or document log are counted; for example, two
      // document logs plus the file tree log give 2.
      val changedFilesCount =
        globalUndoInfo.includedGroupsByLog.count {
          when (it.last().logData) {
            is FileViewLogDataReference, is DocumentUndoLogDataReference -> true
            else -> false
          }
        }
      // The last value is the total number of groups across all logs in the closure.
      val initialStats = UndoApi.GlobalCommandStats(null, null, null, null, null, null, changedFilesCount, globalUndoInfo.includedGroupsByLog.sumOf { it.size })
      try {
        collector.emit(UndoApi.GlobalUndoEvent.Started(initialStats, session.globalLogPosition.position))

        globalUndoInfo.includedGroupsByLog.forEach { documentOrFile ->
          val undoLog = undoModel.getUndoLog(documentOrFile.last())
          var closureGroups = documentOrFile
          if (alreadyCreatedGroupRef != null) {
            // When the log holding the already created group ends at the same index as this log,
            // the change is recorded and the global log reference is moved to the session
            // position.
            if (undoModel.getUndoLog(alreadyCreatedGroupRef).last()!!.index == undoLog.last()!!.index) {
              session.recordChange(UndoApi.FileModificationResult.DocumentModificationResult(alreadyCreatedGroupRef))
              undoApi.setGlobalLogRef(user, alreadyCreatedGroupRef, session.globalLogPosition.position)
              // the already created group belongs to this log, so it is chunked together with the rest
              closureGroups = documentOrFile + alreadyCreatedGroupRef
            }
          }
          // Chunks are processed last to first.
          val documentOrFileUndoGroupClosures = closureGroups.chunkedBy { it.logData }
          documentOrFileUndoGroupClosures.reversed().forEach { singleLogUndoGroup ->
            val documentToRevert = singleLogUndoGroup - setOfNotNull(alreadyCreatedGroupRef)
            // The description of the chunk's first group takes precedence over the overall
            // description when it is present.
            val description = undoModel.resolve(singleLogUndoGroup.first()).attributes.map[UndoGroupAttributes.description] as String? ?: description
            val documentUndoGroupKey = undoApi.createUndoGroupKey(isRedo, documentToRevert, description).toAttributes()
            val modificationRequests = UndoApiImpl.buildUndoModificationRequest(undoLog, singleLogUndoGroup)

            if (singleLogUndoGroup.last().logData == FileTreeViewLogDataReference) {
              session.attributes.put(FileTreeViewLogDataReference, documentUndoGroupKey)
            }

            for (modificationRequest in modificationRequests) {
              // A failure does not stop the loop; it is emitted as a Problem and logged as a
              // warning.
              val modificationResult = ModificationProcessor.applyModificationUntilSuccess(user, modificationRequest, documentUndoGroupKey, session)
              modificationResult.errorOrNull()?.let {
                collector.emit(UndoApi.GlobalUndoEvent.Problem(it.message))
                UndoApiImpl.logger.warn { it }
              }
            }
          }
        }
      } finally {
        // The commit runs before the session cleanup, including when emitting or reverting throws.
        performCommitFor(session)
        change { globalDiffSessionCleanupAction(undoApi, user, session) }
        UndoConsistency.checkAll(user).forEach {
          UndoApiImpl.logger.error { "Undo log invariant broken after performing global undo: $it" }
        }
      }
    }
  }

  private suspend fun performCommitFor(session: UndoApiImpl.GlobalDiffSession) {
    val contentStorage = ContentStorageService.service()!!
    undoApi.performCommit(contentStorage, session)
  }
}
