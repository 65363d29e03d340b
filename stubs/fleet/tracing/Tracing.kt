// Stand-in for the platform's tracing (fleet.tracing): holds only what src/main calls.
package fleet.tracing

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

// Spans are not recorded; a spanned scope only names its coroutine after the span.

class SpanInfoBuilder {
  internal val tags = LinkedHashMap<String, String>()

  operator fun set(key: String, value: String) {
    tags[key] = value
  }
}

suspend fun <T> spannedScope(name: String, info: SpanInfoBuilder.() -> Unit = {}, body: suspend CoroutineScope.() -> T): T {
  val tags = SpanInfoBuilder().apply(info).tags
  return withContext(CoroutineName(if (tags.isEmpty()) name else "$name $tags"), body)
}

inline fun <T> span(name: String, info: SpanInfoBuilder.() -> Unit = {}, body: () -> T): T = body()
