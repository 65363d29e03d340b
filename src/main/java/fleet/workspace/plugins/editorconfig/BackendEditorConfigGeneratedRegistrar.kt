/*
 * Builds the runtime schema for BackendEditorConfig, then returns a factory that carries the
 * resolved attribute ids. It first declares the entity's supertypes. Next it binds each property
 * to an attribute that is already registered under that property, if one exists. It then declares
 * the three entity-specific attributes under fully qualified names. Finally it looks up all four
 * attribute ids. That lookup must come after the declarations, because the !! calls fail on any
 * attribute that is still missing. The returned BackendEditorConfigGeneratedSchema is what later
 * builds each entity instance.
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

import fleet.common.EditorConfigService
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorConfigEntity
import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity

public object BackendEditorConfigGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(DurableEntity::class)
    RTsuperclass(SharedEntity::class)
    RTsuperclass(BackendEditorConfig::class)
    // Attributes that already exist are bound to this entity's properties as well
    RTfindAttribute(BackendEditorConfig::document)?.run { RTaddPropertyToAttribute(this, BackendEditorConfig::document) }
    RTfindAttribute(BackendEditorConfig::editorConfig)?.run { RTaddPropertyToAttribute(this, BackendEditorConfig::editorConfig) }
    RTfindAttribute(BackendEditorConfig::backendService)?.run { RTaddPropertyToAttribute(this, BackendEditorConfig::backendService) }
    // uid has no attribute of its own here; the property is bound to DurableEntity's uid
    // attribute.
    RTfindAttribute(DurableEntity::uid)?.run { RTaddPropertyToAttribute(this, BackendEditorConfig::uid) }
    // The three flag lists differ only in the fourth position, which is true for document, and the
    // fifth, which is true for editorConfig. These are the same properties that alone carry
    // @Unique and @CascadeDelete respectively.
    RTdeclareAttribute<BackendEditorConfig, EditorConfigService>(BackendEditorConfig::backendService, "fleet.workspace.plugins.editorconfig.BackendEditorConfig/backendService", RTSchemaConstructor(false, true, false, false, false, true, true, false))
    RTdeclareAttribute<BackendEditorConfig, DocumentEntity>(BackendEditorConfig::document, "fleet.workspace.plugins.editorconfig.BackendEditorConfig/document", RTSchemaConstructor(false, true, false, true, false, true, true, false))
    RTdeclareAttribute<BackendEditorConfig, EditorConfigEntity>(BackendEditorConfig::editorConfig, "fleet.workspace.plugins.editorconfig.BackendEditorConfig/editorConfig", RTSchemaConstructor(false, true, false, false, true, true, true, false))
    // The !! on DurableEntity::uid requires that attribute to be registered already, because this
    // method never declares it.
    return BackendEditorConfigGeneratedSchema(uidAttr = RTfindAttribute(DurableEntity::uid)!!.toLong(), backendServiceAttr = RTfindAttribute(BackendEditorConfig::backendService)!!.toLong(), documentAttr = RTfindAttribute(BackendEditorConfig::document)!!.toLong(), editorConfigAttr = RTfindAttribute(BackendEditorConfig::editorConfig)!!.toLong())
  }
}
