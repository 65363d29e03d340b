/*
 * Keeps the directoryAddress attribute id and builds, for each entity id, an implementation object
 * that reads through it.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class CodeStyleSettingsEntityGeneratedSchema(
  val directoryAddressAttr: Long,
) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity =
    CodeStyleSettingsEntityGeneratedImpl(eid, initialized, this)
}
