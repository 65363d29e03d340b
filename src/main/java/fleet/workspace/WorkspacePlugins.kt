package fleet.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Holder whose class names the logger for this package.
 */
internal object WorkspacePlugins {
  val logger: KLogger = KLoggers.logger(WorkspacePlugins::class)
}
