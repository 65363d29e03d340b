/*
 * Holds one logger shared by the workspace publishing code.
 */
package fleet.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object WorkspacePublishing {
  val logger: KLogger = KLoggers.logger(WorkspacePublishing::class)
}
