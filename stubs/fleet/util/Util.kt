// Stand-in for the platform's small utilities (fleet.util): holds only what src/main calls.
package fleet.util

import kotlinx.serialization.Serializable

class ThrowableHolder(val throwable: Throwable)

class ExceptionEvent(val throwable: ThrowableHolder, val message: String, val readableComponentName: String?)

object Random {
  fun nextLong(): Long = kotlin.random.Random.nextLong()
}

/** Vector clock as sent between peers: node id -> number of its last transaction. */
@Serializable
data class CompressedVectorClock(val clock: Map<UID, Long>)

/** Runs of consecutive elements with equal keys, in order. */
fun <T, K> List<T>.chunkedBy(key: (T) -> K): List<List<T>> {
  val chunks = ArrayList<MutableList<T>>()
  var last: Any? = null
  for (x in this) {
    val k = key(x)
    if (chunks.isEmpty() || k != last) chunks += ArrayList<T>()
    chunks.last() += x
    last = k
  }
  return chunks
}

/** The only element matching [predicate], null if none; throws if several match. */
inline fun <T> Iterable<T>.singleOrNullOrThrow(predicate: (T) -> Boolean): T? {
  val found = filter(predicate)
  check(found.size <= 1) { "Expected at most one element, found ${found.size}: $found" }
  return found.firstOrNull()
}

/** Causality between machines is not modelled (one node), so the body just runs. */
suspend fun <T> withoutCausality(body: suspend () -> T): T = body()
