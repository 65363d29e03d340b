/*
 * A marker entity type with no attributes of its own.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.LegacyEntity

interface WorkspaceStorageSnapshotReadyEntity : LegacyEntity
