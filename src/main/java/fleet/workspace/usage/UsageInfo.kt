/*
 * Takes a snapshot of the JVM's heap, processor, thread and uptime figures through the standard
 * management beans and packs it into a serializable record.
 */
package fleet.workspace.usage

import java.lang.management.ManagementFactory
import kotlinx.serialization.Serializable

/**
 * Resource usage of the running server process.
 */
@Serializable
data class UsageInfo(
  val heapUsedBytes: Long,
  val heapMaxBytes: Long,
  val availableProcessors: Int,
  val threadCount: Int,
  val uptimeMillis: Long,
)

fun usageInfo(): UsageInfo {
  /**
   * Per MemoryUsage, max is -1 when no maximum is defined; each figure is read separately, so
   * together they are not one atomic snapshot.
   */
  val heap = ManagementFactory.getMemoryMXBean().heapMemoryUsage
  return UsageInfo(heapUsedBytes = heap.used,
                   heapMaxBytes = heap.max,
                   availableProcessors = Runtime.getRuntime().availableProcessors(),
                   threadCount = ManagementFactory.getThreadMXBean().threadCount,
                   uptimeMillis = ManagementFactory.getRuntimeMXBean().uptime)
}
