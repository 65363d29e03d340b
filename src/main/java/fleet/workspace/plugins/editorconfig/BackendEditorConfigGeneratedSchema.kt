/*
 * Holds the four attribute ids resolved at registration time and acts as the factory that creates
 * BackendEditorConfigGeneratedImpl instances bound to those ids.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class BackendEditorConfigGeneratedSchema(public val uidAttr: Long, public val backendServiceAttr: Long, public val documentAttr: Long, public val editorConfigAttr: Long) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity = BackendEditorConfigGeneratedImpl(eid, initialized, this)
}
