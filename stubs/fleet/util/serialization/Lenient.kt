// Stand-in for the platform's serialization helpers (fleet.util.serialization): holds only what src/main calls.
package fleet.util.serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

private val lenient = Json {
  isLenient = true
  ignoreUnknownKeys = true
}

/** Decodes [json] leniently; null if it does not fit [deserializer]. */
fun <T> lenientDecodeOrNull(json: String, deserializer: DeserializationStrategy<T>): T? =
  orNull { lenient.decodeFromString(deserializer, json) }

fun <T> lenientDecodeOrNull(json: JsonElement, deserializer: DeserializationStrategy<T>): T? =
  orNull { lenient.decodeFromJsonElement(deserializer, json) }

private inline fun <T> orNull(f: () -> T): T? =
  try {
    f()
  } catch (e: SerializationException) {
    null
  } catch (e: IllegalArgumentException) {
    null
  }
