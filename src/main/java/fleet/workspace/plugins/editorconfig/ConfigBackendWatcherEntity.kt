/*
 * Responds when a watched file becomes dirty by keeping the CodeStyleSettingsEntity for the file's
 * grandparent directory in step with the file system. The lookup and the change both run inside a
 * single change transaction.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.parent
import fleet.common.fs.FsWatcherEntity
import fleet.kernel.change

public sealed interface ConfigBackendWatcherEntity : FsWatcherEntity {
  override suspend fun onFileDirty(fileAddress: FileAddress, deleted: Boolean) {
    // For example, a file at /p/.x/f gives /p. If either parent is missing, an error is logged and
    // the database is left unchanged.
    val dirAddress = fileAddress.parent()?.parent() ?: run {
      logger.error { "Cannot find a parent directory $fileAddress" }
      return
    }

    // keep exactly one settings entity per directory: drop it on deletion, create it if missing otherwise
    change {
      if (deleted) {
        val entity = lookupOne(CodeStyleSettingsEntity::directoryAddress, dirAddress)
        entity?.let {
          delete(entity)
        }
      }
      else {
        // Because lookupOne runs first, repeated events for the same directory reuse the existing
        // entity.
        lookupOne(CodeStyleSettingsEntity::directoryAddress, dirAddress) ?: new(
          CodeStyleSettingsEntity::class) {
          directoryAddress = dirAddress
        }

      }
    }
  }
}
