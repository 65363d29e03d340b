/*
 * A flow collector that records each emitted file modification result into a global diff session,
 * tagged with the fixed undo group attributes given at construction.
 */
package fleet.workspace.undo

import andel.undo.UndoGroupAttributes
import fleet.api.workspace.document.UndoApi
import kotlinx.coroutines.flow.FlowCollector

private class RecordPatchCollector(private val globalDiffSession: UndoApiImpl.GlobalDiffSession,
                                   private val undoGroupKey: UndoGroupAttributes) : FlowCollector<UndoApi.FileModificationResult> {
  override suspend fun emit(value: UndoApi.FileModificationResult) {
    globalDiffSession.recordChange(value, undoGroupKey)
  }
}
