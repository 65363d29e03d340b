/*
 * Registers the schema for ConfigBackendWatcherEntity with three superclasses. It declares no
 * attribute of its own and reuses FsWatcherEntity's filePathSuffix attribute, then returns a
 * factory that holds that attribute's id.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.common.fs.FsWatcherEntity

public object ConfigBackendWatcherEntityGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, FsWatcherEntity::class)
    RTsuperclass(this, ConfigBackendWatcherEntity::class)
    // The link is added only when the inherited attribute is found, so a missing attribute is
    // skipped here and fails at the return instead.
    val found0 = RTfindAttribute(this, FsWatcherEntity::filePathSuffix)
    if (found0 != null) {
      RTaddPropertyToAttribute(this, found0, ConfigBackendWatcherEntity::filePathSuffix)
    }
    // The !! throws a NullPointerException when the builder has no FsWatcherEntity filePathSuffix
    // attribute.
    return ConfigBackendWatcherEntityGeneratedSchema(RTfindAttribute(this, FsWatcherEntity::filePathSuffix)!!.toLong())
  }
}
