package fleet.workspace

import fleet.kernel.rete.Match
import kotlinx.coroutines.flow.FlowCollector

// Forwards the first component of each match's pair value downstream.
class WorkspaceResolvedPluginConfigsCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
  /**
   * Each value must be a Match whose value is a Pair; anything else throws ClassCastException.
   */
  override suspend fun emit(value: Any?) {
    downstream.emit(((value as Match<*>).value as Pair<*, *>).first)
  }
}
