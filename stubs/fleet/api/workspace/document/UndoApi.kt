// Stand-in for the platform's undo API (fleet.api.workspace.document): holds only what src/main calls.
package fleet.api.workspace.document

import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import fleet.api.FileAddress
import fleet.api.codeinsight.GlobalDiff
import fleet.rpc.*
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

interface UndoApi : RemoteApi<Unit> {
  suspend fun completeGlobalUndo(
    userId: UID,
    groupsToUndo: List<UndoGroupReference>,
    alreadyCreatedGroupRef: UndoGroupReference?,
    isRedo: Boolean,
  ): Flow<GlobalUndoEvent>

  suspend fun getGlobalPatch(userId: UID, globalGroupRef: Long): Flow<PatchDelta>
  suspend fun recordPatch(userId: UID, changes: Flow<FileModificationResult>, undoGroupKey: UndoGroupAttributes)
  suspend fun startSession(userId: UID, undoGroupKey: UndoGroupAttributes, operations: Flow<UndoOperation>)
  suspend fun applyDiff(userId: UID, globalDiff: GlobalDiff, groupKey: UndoGroupAttributes): Flow<GlobalUndoEvent>

  sealed class FileModificationResult {
    data object EmptyModificationResult : FileModificationResult()
    data class DocumentModificationResult(val documentGroup: UndoGroupReference) : FileModificationResult()
    data class FileChange(val fileAddress: FileAddress, val operation: ContentChange) : FileModificationResult()
    data class DocumentMoveResult(val fromAddress: FileAddress, val toAddress: FileAddress) : FileModificationResult()
  }

  sealed class UndoOperation {
    data class ApplyDiffOperation(val globalDiff: GlobalDiff) : UndoOperation()
    data class ApplyFileModification(val fileModificationResult: FileModificationResult) : UndoOperation()
    data object CommitResult : UndoOperation()
  }

  sealed class GlobalUndoEvent {
    data class Started(val stats: GlobalCommandStats, val globalLogPosition: Long) : GlobalUndoEvent()
    data class Problem(val message: String) : GlobalUndoEvent()
  }

  data class GlobalCommandStats(
    val changedDocuments: Int?,
    val changedLines: Int?,
    val createdFiles: Int?,
    val deletedFiles: Int?,
    val movedFiles: Int?,
    val createdDirectories: Int?,
    val changedFiles: Int,
    val totalGroups: Int,
  )

  @Serializable
  data class PatchDelta(val file: FileAddress?, val textBefore: String?, val textAfter: String?)
}

/** Undo groups and their attributes have no serializers, so only getGlobalPatch crosses JSON. */
@Suppress("UNCHECKED_CAST")
object UndoApiRemoteApiDescriptorImpl : RemoteApiDescriptor<UndoApi> by descriptor(
  "fleet.api.workspace.document.UndoApi",
  { p ->
    object : UndoApi {
      override suspend fun completeGlobalUndo(userId: UID, groupsToUndo: List<UndoGroupReference>, alreadyCreatedGroupRef: UndoGroupReference?, isRedo: Boolean) =
        p.remote("completeGlobalUndo", userId, groupsToUndo, alreadyCreatedGroupRef, isRedo) as Flow<UndoApi.GlobalUndoEvent>
      override suspend fun getGlobalPatch(userId: UID, globalGroupRef: Long) = p.remote("getGlobalPatch", userId, globalGroupRef) as Flow<UndoApi.PatchDelta>
      override suspend fun recordPatch(userId: UID, changes: Flow<UndoApi.FileModificationResult>, undoGroupKey: UndoGroupAttributes) {
        p.remote("recordPatch", userId, changes, undoGroupKey)
      }
      override suspend fun startSession(userId: UID, undoGroupKey: UndoGroupAttributes, operations: Flow<UndoApi.UndoOperation>) {
        p.remote("startSession", userId, undoGroupKey, operations)
      }
      override suspend fun applyDiff(userId: UID, globalDiff: GlobalDiff, groupKey: UndoGroupAttributes) =
        p.remote("applyDiff", userId, globalDiff, groupKey) as Flow<UndoApi.GlobalUndoEvent>
    }
  },
  listOf(signature("getGlobalPatch", RemoteKind.Flow(RemoteKind.Data(UndoApi.PatchDelta.serializer()), false),
                   "userId" to RemoteKind.Data(UID.serializer()), "globalGroupRef" to RemoteKind.Data(Long.serializer()))),
  { impl, method, args ->
    when (method) {
      "completeGlobalUndo" -> impl.completeGlobalUndo(args[0] as UID, args[1] as List<UndoGroupReference>, args[2] as UndoGroupReference?, args[3] as Boolean)
      "getGlobalPatch" -> impl.getGlobalPatch(args[0] as UID, args[1] as Long)
      "recordPatch" -> impl.recordPatch(args[0] as UID, args[1] as Flow<UndoApi.FileModificationResult>, args[2] as UndoGroupAttributes)
      "startSession" -> impl.startSession(args[0] as UID, args[1] as UndoGroupAttributes, args[2] as Flow<UndoApi.UndoOperation>)
      "applyDiff" -> impl.applyDiff(args[0] as UID, args[1] as GlobalDiff, args[2] as UndoGroupAttributes)
      else -> error("fleet.api.workspace.document.UndoApi does not have method $method")
    }
  },
)
