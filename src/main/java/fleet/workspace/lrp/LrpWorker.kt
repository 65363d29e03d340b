/*
 * Holds one KLogger named after LrpWorker, visible only within this module.
 */
package fleet.workspace.lrp

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object LrpWorker {
  val logger: KLogger = KLoggers.logger(LrpWorker::class)
}
