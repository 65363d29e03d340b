// Stand-in for the platform's warm-up launchers (fleet.common.warmup): holds only what src/main calls.
package fleet.common.warmup

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.FileAddress
import kotlinx.coroutines.flow.Flow

/** A language backend's warm-up (indexing) of a project root; streams its output. Backends write these. */
interface WarmupTaskLauncher : LegacyEntity {
  fun launch(projectRoot: FileAddress): Flow<String>
}
