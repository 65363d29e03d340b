// Stand-in for the platform's file-system daemon scans (fleet.common.fs): holds only what src/main calls.
package fleet.common.fs

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import fleet.api.ProtocolPath
import fleet.api.ScanTimestamp
import fleet.api.Update
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

private const val POLL_MILLIS = 1000L

/**
 * Reports every file under [root] as New, then ScanFinished, then polls the directory and reports what
 * appears (New), changes (Changed) and goes (Deleted), each round that saw any ending with ScanFinished,
 * until cancelled. Timestamps count the updates.
 * Only files that the filter made by [include] for the round accepts are seen, so a file it stops
 * accepting is reported Deleted.
 */
internal fun scanDirectory(root: ProtocolPath, include: () -> (Path) -> Boolean): Flow<Update> = flow {
  var timestamp = 0L
  val dir = root.toNio()
  var known = snapshot(dir, include())
  for (file in known.keys.sorted()) emit(Update.New(file.toProtocol(), ScanTimestamp(++timestamp)))
  emit(Update.ScanFinished(root, ScanTimestamp(++timestamp)))
  while (true) {
    delay(POLL_MILLIS)
    val now = snapshot(dir, include())
    val seen = timestamp
    for ((file, stamp) in now.entries.sortedBy { it.key }) when (known[file]) {
      null -> emit(Update.New(file.toProtocol(), ScanTimestamp(++timestamp)))
      stamp -> {}
      else -> emit(Update.Changed(file.toProtocol(), ScanTimestamp(++timestamp)))
    }
    for (file in (known.keys - now.keys).sorted()) emit(Update.Deleted(file.toProtocol(), ScanTimestamp(++timestamp)))
    if (timestamp != seen) emit(Update.ScanFinished(root, ScanTimestamp(++timestamp)))
    known = now
  }
}.flowOn(Dispatchers.IO)

/**
 * Scans the project root's directory for the files its patterns match at the time (all files when it
 * has none), outside the directories excluded at the time.
 */
internal fun scanProjectRoot(root: SharedProjectRootEntity): Flow<Update> =
  scanDirectory(root.fileAddress.path) {
    val patterns = if (root.exists()) root.filePatterns else emptyList()
    val excluded = byEntityType(ExcludedDirectoryEntity::class).map { it.fileAddress }
      .filter { it.hostId == root.fileAddress.hostId }.map { it.path.components }
    return@scanDirectory { file ->
      val path = file.toProtocol()
      (patterns == null || patterns.any { it.matches(path) }) && excluded.none { path.components.take(it.size) == it }
    }
  }

/** The regular files under [dir] that [include] accepts, with their modification time and size. */
private fun snapshot(dir: Path, include: (Path) -> Boolean): Map<Path, Pair<Long, Long>> {
  val files = HashMap<Path, Pair<Long, Long>>()
  if (Files.isDirectory(dir)) Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
      if (attrs.isRegularFile && include(file)) files[file] = attrs.lastModifiedTime().toMillis() to attrs.size()
      return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
  })
  return files
}
