/*
 * The concrete snapshot-ready entity, which keeps a reference to the schema that created it.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity

class WorkspaceStorageSnapshotReadyEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: WorkspaceStorageSnapshotReadyEntityGeneratedSchema)
    : BaseEntity(eid, WorkspaceStorageSnapshotReadyEntity::class, initialized), WorkspaceStorageSnapshotReadyEntity
