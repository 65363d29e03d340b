/*
 * Registers the database schema for CodeStyleSettingsEntity by naming LegacyEntity and
 * CodeStyleSettingsEntity as its superclasses and declaring an indexed, non-unique
 * directoryAddress attribute. It then returns a CodeStyleSettingsEntityGeneratedSchema that
 * carries that attribute's id, so that entity instances can read the attribute.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

public object CodeStyleSettingsEntityGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, CodeStyleSettingsEntity::class)
    // If the builder already knows an attribute for this property, the property is linked to it
    // before the declaration below runs.
    val found0 = RTfindAttribute(this, CodeStyleSettingsEntity::directoryAddress)
    if (found0 != null) {
      RTaddPropertyToAttribute(this, found0, CodeStyleSettingsEntity::directoryAddress)
    }
    // The attribute is indexed because the watcher finds settings entities by directoryAddress
    // with lookupOne.
    RTdeclareAttribute(this, CodeStyleSettingsEntity::directoryAddress,
      "fleet.workspace.plugins.editorconfig.CodeStyleSettingsEntity/directoryAddress", RTSchemaConstructor(
      isComponent = false,
      isRef = false,
      isIndexed = true,
      isUnique = false,
      isCardinalityOne = false,
      isCascadingRemoveEE = false,
      isCascadingRemoveEV = true,
      hasDefaultValue = false
    ))
    // The !! throws a NullPointerException if no attribute can be found right after it was
    // declared.
    return CodeStyleSettingsEntityGeneratedSchema(RTfindAttribute(this, CodeStyleSettingsEntity::directoryAddress)!!.toLong())
  }
}
