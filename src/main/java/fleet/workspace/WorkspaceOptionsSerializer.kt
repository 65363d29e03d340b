/*
 * Rewrites incoming WorkspaceOptions JSON before the generated serializer decodes it. Older key
 * names are mapped onto current ones and their values reshaped, while other keys are copied as
 * they are; serialization output is not transformed.
 */
package fleet.workspace

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

object WorkspaceOptionsSerializer : JsonTransformingSerializer<WorkspaceOptions>(WorkspaceOptions.serializer()) {
  override fun transformDeserialize(element: JsonElement): JsonElement =
    if (element is JsonObject) {
      buildJsonObject {
        // A null projectDir yields an empty projectDirs array, and any other value becomes a
        // one-element array. When old and new keys collide, the one later in the input wins.
        element.forEach { propName, value ->
          when (propName) {
            // legacy property names are migrated to their current form
            "projectDir" -> put("projectDirs", JsonArray(listOfNotNull(value.takeIf { it !is JsonNull })))
            "systemsToWarmup" -> put("providersToWarmup", value)
            "warmup" -> put("providersToWarmup", value.splitStringToJsonArray())
            "startBackend" -> put("enableSmartMode", value)
            else -> put(propName, value)
          }
        }
      }
    }
    else {
      error("WorkspaceOptions must be a JsonObject")
    }

  /**
   * Splits without trimming, so "a, b" becomes ["a", " b"]; a non-primitive value throws.
   */
  private fun JsonElement.splitStringToJsonArray(): JsonArray =
    JsonArray(this.jsonPrimitive.content.split(",").map { JsonPrimitive(it) })
}
