/*
 * A factory that turns an entity id and an initialized flag into the snapshot-ready entity
 * implementation.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class WorkspaceStorageSnapshotReadyEntityGeneratedSchema
    : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = WorkspaceStorageSnapshotReadyEntityGeneratedImpl(eid, initialized, this)
}
