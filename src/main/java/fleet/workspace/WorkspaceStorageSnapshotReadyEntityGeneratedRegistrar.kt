/*
 * Registers the snapshot-ready entity schema by declaring LegacyEntity and the marker interface as
 * its supertypes, then returning the factory that builds its instances.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object WorkspaceStorageSnapshotReadyEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(WorkspaceStorageSnapshotReadyEntity::class)
    // This factory's create later builds the GeneratedImpl instances.
    return WorkspaceStorageSnapshotReadyEntityGeneratedSchema()
  }
}
