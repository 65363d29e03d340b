// Stand-in for the platform's file addresses (fleet.api): holds only what src/main calls.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
enum class Os {
  Linux, MacOs, Windows;

  companion object {
    fun local(): Os = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> Windows
        it.startsWith("mac") -> MacOs
        else -> Linux
      }
    }
  }
}

fun Os.getPathSeparator(): String = if (this == Os.Windows) ";" else ":"

/** An absolute path on some host, as its components (a Windows path starts with its drive, `C:`). */
@Serializable
data class ProtocolPath(val components: List<String>) {
  fun resolveChild(name: String) = ProtocolPath(components + name)

  /** The path as the host writes it, with `/` between components. */
  fun joinToString(): String =
    components.joinToString("/", prefix = if (components.firstOrNull()?.endsWith(":") == true) "" else "/")

  override fun toString() = joinToString()

  companion object {
    fun of(path: String, os: Os) = ProtocolPath(path.split(*if (os == Os.Windows) arrayOf("/", "\\") else arrayOf("/")).filter { it.isNotEmpty() })
  }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  fun display() = "$hostId:$path"
}

/** The containing directory, null at the root. */
fun FileAddress.parent(): FileAddress? =
  if (path.components.isEmpty()) null else FileAddress(hostId, ProtocolPath(path.components.dropLast(1)))

/** The ancestors, nearest first. */
val FileAddress.parents: Sequence<FileAddress>
  get() = generateSequence(parent()) { it.parent() }
