/*
 * Keeps the filePathSuffix attribute id and creates a ConfigBackendWatcherEntityGeneratedImpl for
 * each entity id that it is given.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class ConfigBackendWatcherEntityGeneratedSchema(
  val filePathSuffixAttr: Long,
) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity =
    ConfigBackendWatcherEntityGeneratedImpl(eid, initialized, this)
}
