package fleet.workspace.topology

import kotlinx.serialization.json.JsonBuilder

private object PprintJsonConfig : (JsonBuilder) -> Unit {
  override fun invoke(jsonBuilder: JsonBuilder) {
    jsonBuilder.prettyPrint = true
    // Defaults and null fields are omitted to keep logged provider maps short.
    jsonBuilder.encodeDefaults = false
    jsonBuilder.explicitNulls = false
  }
}
