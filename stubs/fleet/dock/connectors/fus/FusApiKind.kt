// Stand-in for the platform's usage-statistics connector (fleet.dock.connectors.fus): holds only what src/main calls.
package fleet.dock.connectors.fus

import fleet.reporting.fus.api.FusApi
import kotlin.coroutines.CoroutineContext

enum class FusApiKind {
  Main;

  val contextKey: CoroutineContext.Key<FusApiElement> = object : CoroutineContext.Key<FusApiElement> {}
}

class FusApiElement(val kind: FusApiKind, val value: FusApi) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = kind.contextKey
}

/** Usage statistics are not collected: this sink records nothing. */
object NoFusApi : FusApi
