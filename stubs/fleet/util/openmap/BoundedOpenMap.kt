// Stand-in for the platform's open maps (fleet.util.openmap): holds only what src/main calls.
package fleet.util.openmap

/**
 * An immutable map of optional extras. [Domain] only tags what the map belongs to (e.g. a document's
 * state); [Value] bounds the values. Shared with the andel and fleet.common.document stand-ins.
 */
data class BoundedOpenMap<Domain, Value>(val map: Map<Any, Value>) {
  companion object {
    fun <Domain, Value> empty(): BoundedOpenMap<Domain, Value> = BoundedOpenMap(emptyMap())

    fun <Domain, Value> emptyBounded(): BoundedOpenMap<Domain, Value> = BoundedOpenMap(emptyMap())
  }
}
