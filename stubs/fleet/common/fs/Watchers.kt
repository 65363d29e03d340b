// Stand-in for the platform's file watcher entities (fleet.common.fs): holds only what src/main calls.
package fleet.common.fs

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.document.DocumentFactory
import fleet.common.settings.SharedSettingsFile

/** Matches files named [fileName] directly inside a directory named [dir] (inside any directory when [dir] is empty). */
data class Pattern(val dir: String, val fileName: String) {
  fun matches(path: ProtocolPath): Boolean =
    path.components.let { it.lastOrNull() == fileName && (dir.isEmpty() || it.getOrNull(it.size - 2) == dir) }
}

/** Asks to be told when a file whose path ends with one of [filePathSuffix] changes. */
interface FsWatcherEntity : LegacyEntity {
  var filePathSuffix: List<Pattern>
  suspend fun onFileDirty(fileAddress: FileAddress, deleted: Boolean)
}

/** Watches configuration files, opening them as documents made by [factory]. */
interface ConfigWatcherEntity : FsWatcherEntity {
  var factory: DocumentFactory
}

/** Is told, after each completed scan, the files seen before and now. */
interface BatchFsWatcherEntity : FsWatcherEntity {
  suspend fun onBatchUpdate(old: Set<FileAddress>, new: Set<FileAddress>)
}

/** A directory the settings file [source] excludes from the workspace. */
interface ExcludedDirectoryEntity : LegacyEntity {
  var fileAddress: FileAddress
  @CascadeDeleteBy var source: SharedSettingsFile
}

/** The settings key listing excluded directory names (a JSON array). */
@Suppress("ClassName")
object excludedSettings {
  const val key = "excludedDirectories"
}

/** A file the workspace tracks without a text document. */
interface BinaryFileEntity : LegacyEntity {
  @Unique var fileAddress: FileAddress
}
