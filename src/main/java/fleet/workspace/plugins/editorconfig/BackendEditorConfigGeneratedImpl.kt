/*
 * Runtime implementation of BackendEditorConfig, in which every property is stored in the entity
 * database rather than in a field. Each getter reads through RTget and casts the result to the
 * declared type. Each setter writes through RTset. Both use the attribute id that the schema
 * object holds for that property.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.EditorConfigService
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorConfigEntity
import fleet.util.UID

/**
 * The schema is shared by every instance created from it, and each instance is identified only by
 * its eid.
 */
public class BackendEditorConfigGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: BackendEditorConfigGeneratedSchema) : BaseEntity(eid, BackendEditorConfig::class, initialized), BackendEditorConfig {
  override var uid: UID
    get() = RTget(this, entitySchema.uidAttr) as UID
    set(value) {
      // The uid attribute id is the one the registrar takes from DurableEntity::uid.
      RTset(this, entitySchema.uidAttr, value)
    }

  override var backendService: EditorConfigService
    get() = RTget(this, entitySchema.backendServiceAttr) as EditorConfigService
    set(value) {
      RTset(this, entitySchema.backendServiceAttr, value)
    }

  override var document: DocumentEntity
    get() = RTget(this, entitySchema.documentAttr) as DocumentEntity
    set(value) {
      RTset(this, entitySchema.documentAttr, value)
    }

  override var editorConfig: EditorConfigEntity
    get() = RTget(this, entitySchema.editorConfigAttr) as EditorConfigEntity
    set(value) {
      RTset(this, entitySchema.editorConfigAttr, value)
    }
}
