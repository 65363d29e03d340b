/*
 * Runtime implementation of CodeStyleSettingsEntity, whose single property is kept in the entity
 * database. The getter reads through RTget using the attribute id from the schema and casts the
 * result to FileAddress. The setter writes through RTset using the same id.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.api.FileAddress

internal class CodeStyleSettingsEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: CodeStyleSettingsEntityGeneratedSchema) : BaseEntity(eid, CodeStyleSettingsEntity::class, initialized), CodeStyleSettingsEntity {
  override var directoryAddress: FileAddress
    get() = RTget(this, entitySchema.directoryAddressAttr) as FileAddress
    set(value) {
      RTset(this, entitySchema.directoryAddressAttr, value)
    }
}
