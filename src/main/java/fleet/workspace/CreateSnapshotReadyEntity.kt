package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope

private object CreateSnapshotReadyEntity : (ChangeScope) -> WorkspaceStorageSnapshotReadyEntity by {
  with(it) {
    // The entity created here is returned to the caller of the change.
    new(WorkspaceStorageSnapshotReadyEntity::class, 1)
  }
}

/**
 * Marks that the workspace storage snapshot is loaded.
 */
internal fun ChangeScope.kernelChangeAction() = CreateSnapshotReadyEntity(this)
