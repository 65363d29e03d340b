package fleet.workspace.topology

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

private object PprintJsonConfig : (JsonBuilder) -> Unit {
  override fun invoke(jsonBuilder: JsonBuilder) {
    jsonBuilder.prettyPrint = true
    // Defaults and null fields are omitted to keep logged provider maps short.
    jsonBuilder.encodeDefaults = false
    jsonBuilder.explicitNulls = false
  }
}

/**
 * Pretty JSON for the provider maps written to the log.
 */
internal val pprintJson: Json = Json(builderAction = PprintJsonConfig)
