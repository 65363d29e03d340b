// Stand-in for the platform's launcher API (fleet.dock.api): holds only what src/main calls.
package fleet.dock.api

import kotlinx.coroutines.*
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** The plugin bundle ("ship") the program runs, named by its descriptor. */
data class ShipBundle(val shipBundleDescriptor: String)

/** Bytes by key, in files under [directory]. */
class LocalStorage(val directory: Path) : AbstractCoroutineContextElement(LocalStorage) {
  operator fun get(key: String): ByteArray? = directory.resolve(key).takeIf { Files.isRegularFile(it) }?.let(Files::readAllBytes)

  /** Writes [bytes] under [key], or removes the key when they are null. */
  operator fun set(key: String, bytes: ByteArray?) {
    val file = directory.resolve(key)
    if (bytes == null) Files.deleteIfExists(file) else Files.write(Files.createDirectories(directory).resolve(key), bytes)
  }

  companion object Key : CoroutineContext.Key<LocalStorage> {
    /** Runs [body] with the context's storage narrowed to its [prefix] subdirectory. */
    suspend fun <T> withPrefix(prefix: String, body: suspend CoroutineScope.() -> T): T =
      coroutineContext[LocalStorage]?.let { withContext(LocalStorage(it.directory.resolve(prefix)), body) } ?: coroutineScope(body)
  }
}

class DockExit(private val onQuit: () -> Unit) : AbstractCoroutineContextElement(DockExit) {
  fun quit() = onQuit()

  companion object Key : CoroutineContext.Key<DockExit>
}
