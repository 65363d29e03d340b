// Stand-in for the platform's charset detection results (fleet.api): holds only what src/main calls.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
sealed class DetectedCharset {
  @Serializable data class Charset(val name: String) : DetectedCharset()
  @Serializable data object Binary : DetectedCharset()
  @Serializable data object Unknown : DetectedCharset()
}

/** The named charset; UTF-8 for binary or unknown content. */
fun DetectedCharset.toJavaCharset(): java.nio.charset.Charset =
  if (this is DetectedCharset.Charset) java.nio.charset.Charset.forName(name) else Charsets.UTF_8

fun DetectedCharset?.toJavaCharsetOrDefault(): java.nio.charset.Charset = this?.toJavaCharset() ?: Charsets.UTF_8
