/*
 * Turns one undo track and its group references into text patches that would revert those groups.
 * The refs are split into runs that share log data, and each run is turned into modification
 * requests. Each request is then rendered as a before/after PatchDelta. Document edits are rebuilt
 * from the edit log, and file changes are read from content storage.
 */
package fleet.workspace.undo

import andel.operation.invert
import andel.undo.UndoGroupReference
import fleet.api.workspace.document.UndoApi
import fleet.common.document.DocumentEntity
import fleet.common.document.GlobalUndoModel
import fleet.common.document.documentFileEntity
import fleet.common.document.editLog
import fleet.common.fs.fsContentStorage
import fleet.kernel.byUidOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

suspend fun buildGlobalPatch(
  undoModel: GlobalUndoModel,
  entry: Map.Entry<UndoGroupReference, List<UndoGroupReference>>,
): Flow<UndoApi.PatchDelta> {
  // The track is looked up by the entry key, and the entry value gives the groups on it in order.
  val undoTrack = undoModel.getUndoLog(entry.key)
  val trackRefs = entry.value
  // split the track into consecutive runs of refs sharing the same log data
  val subLists: ArrayList<ArrayList<UndoGroupReference>> = ArrayList()
  var sublist: ArrayList<UndoGroupReference> = ArrayList()
  var sublistSelector: Any? = null
  for (ref in trackRefs) {
    val refSelector = ref.logData
    // A new run starts whenever logData changes, so A,A,B,A gives the runs [A,A], [B], [A]. Equal
    // values that are not adjacent stay in separate runs.
    if (sublist.isNotEmpty() && refSelector != sublistSelector) {
      subLists.add(sublist)
      sublist = ArrayList()
    }
    sublist.add(ref)
    sublistSelector = refSelector
  }
  // The last run is always added, so an empty trackRefs still yields one empty run.
  subLists.add(sublist)
  val modificationRequests: MutableList<ModificationRequest> = ArrayList()
  for (homogeneousTrackRefs in subLists) {
    with(UndoApiImpl) {
      modificationRequests.addAll(buildUndoModificationRequest(undoTrack, homogeneousTrackRefs))
    }
  }
  val deltas: MutableList<UndoApi.PatchDelta> = arrayListOf()
  modificationRequests.forEach { modificationRequest ->
    val delta = when (modificationRequest) {
      is DocumentOperationRequest -> {
        // The document must still exist; otherwise the !! throws NullPointerException.
        val document = byUidOrNull(modificationRequest.document)!! as DocumentEntity
        val composition = undoTrack.computeComposition(document.editLog,
                                                       modificationRequest.operation.timestamp,
                                                       document.editLog.timestamp)
        // Inverting the edits made since the operation's timestamp rewinds the current text to how
        // it was when the operation was recorded.
        val documentBefore = document.text.edit(composition.invert())
        val documentAfter = documentBefore.edit(modificationRequest.operation.operation)
        // The fields are swapped on purpose: the patch goes from the text with the operation
        // applied to the text without it, which reverts the operation.
        UndoApi.PatchDelta(
          file = document.documentFileEntity?.fileAddress,
          textBefore = documentAfter.charSequence().toString(),
          textAfter = documentBefore.charSequence().toString(),
        )

      }
      is ConsequentContentChanges -> {
        val fileStorage = modificationRequest.fileAddress.fsContentStorage()!!
        // The whole run of changes collapses into one delta, from the first change's prior content
        // to the last change's result, and both sides are reversed as above.
        val before = modificationRequest.changes.first().contentBefore?.let { fileStorage.readString(it) }
        val after = modificationRequest.changes.last().contentAfter?.let { fileStorage.readString(it) }
        // If neither side has content, no delta is emitted.
        if (before != null || after != null)
          UndoApi.PatchDelta(
            file = modificationRequest.fileAddress,
            textBefore = after,
            textAfter = before,
          )
        else
          null
      }
      else -> {
        null
      }
    }
    delta?.let { deltas.add(it) }
  }
  return deltas.asFlow()
}

/**
 * Binds undoModel once and returns a per-entry transform that yields a flow of patch deltas.
 */
internal fun globalPatchTransform(undoModel: GlobalUndoModel): suspend (Map.Entry<UndoGroupReference, List<UndoGroupReference>>) -> Flow<UndoApi.PatchDelta> =
  { entry -> buildGlobalPatch(undoModel, entry) }
