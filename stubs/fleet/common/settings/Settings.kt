// Stand-in for the platform's settings files (fleet.common.settings): holds only what src/main calls.
package fleet.common.settings

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.SharedEntity
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

sealed class SettingsFileLocation {
  /** The settings file of the project in directory [file]. */
  data class Project(val file: FileAddress) : SettingsFileLocation()
}

/** The raw JSON of one settings key. */
data class SettingsProperty(val value: String)

/** A settings file (a JSON object), open as [document] so edits show at once. */
interface SharedSettingsFile : SharedEntity {
  var location: SettingsFileLocation
  var document: DocumentEntity

  fun property(key: String): SettingsProperty? =
    (runCatching { Json.parseToJsonElement(document.text.charSequence().toString()) }.getOrNull() as? JsonObject)
      ?.get(key)?.let { SettingsProperty(it.toString()) }

  companion object : EntityType<SharedSettingsFile>(SharedSettingsFile::class)
}
