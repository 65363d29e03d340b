// Stand-in for the platform's launcher connectors (fleet.dock.connectors): holds only what src/main calls.
@file:Suppress("ClassName")

package fleet.dock.connectors

import fleet.bundles.Layer
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AppLogsPath(val path: Path) : AbstractCoroutineContextElement(AppLogsPath) {
  companion object Key : CoroutineContext.Key<AppLogsPath>
}

/** The launcher's logs directory, or `logs` under the working directory. */
val CoroutineContext.appLogsPath: Path
  get() = this[AppLogsPath]?.path ?: Path.of("logs").toAbsolutePath()

/** Whether the process runs translated (x86 code on an ARM Mac); the launcher knows, absent means no. */
class UnderRosetta(val value: Lazy<Boolean>?) : CoroutineContext.Element {
  override val key: CoroutineContext.Key<*> get() = isUnderRosetta
}

object isUnderRosetta : CoroutineContext.Key<UnderRosetta>

/** Picks one layer of a ship's plugins to load. */
data class ShipLayerSelector(val layer: String)

fun Layer.toShipLayerSelector() = ShipLayerSelector(name)
