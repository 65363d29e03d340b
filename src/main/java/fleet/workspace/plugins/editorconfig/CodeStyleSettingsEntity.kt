/*
 * Entity storing one directory address, with that attribute marked @Indexed.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.Indexed
import com.jetbrains.rhizomedb.LegacyEntity

import fleet.api.FileAddress

interface CodeStyleSettingsEntity : LegacyEntity {
  @Indexed
  var directoryAddress: FileAddress
}
