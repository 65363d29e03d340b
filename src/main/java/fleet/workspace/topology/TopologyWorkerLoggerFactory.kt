/*
 * Provides this package's shared logger, created once at initialization under the TopologyWorker
 * class.
 */
package fleet.workspace.topology

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private object TopologyWorkerLoggerFactory : () -> KLogger {
  override fun invoke(): KLogger = KLoggers.logger(TopologyWorker::class)
}

internal val logger: KLogger = TopologyWorkerLoggerFactory()
