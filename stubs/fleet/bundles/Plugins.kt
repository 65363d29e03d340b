// Stand-in for the platform's plugin bundles (fleet.bundles): holds only what src/main calls.
package fleet.bundles

import fleet.api.StringIdSerializer
import kotlinx.serialization.Serializable

@Serializable(with = PluginName.S::class)
data class PluginName(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<PluginName>("PluginName", ::PluginName, PluginName::value)
}

@Serializable(with = PluginVersion.S::class)
data class PluginVersion(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<PluginVersion>("PluginVersion", ::PluginVersion, PluginVersion::value)
}

@Serializable
sealed class PluginCommand {
  /** Asks for the plugin, at [version] or else the newest the repository has. */
  @Serializable data class Enable(val name: PluginName, val version: PluginVersion? = null) : PluginCommand()
  @Serializable data class Disable(val name: PluginName) : PluginCommand()
}

/** The plugins asked for: commands applied in order, a later one overriding an earlier one. */
@Serializable
data class PluginsConfig(val commands: List<PluginCommand> = emptyList())

@Serializable
data class ResolvedPluginsConfig(val shipVersion: PluginVersion, val plugins: Map<PluginName, PluginVersion>)

class PluginResolutionResult(val config: ResolvedPluginsConfig, val problems: List<Problem>) {
  sealed class Problem {
    data class PluginNotFound(val name: PluginName) : Problem()

    /** The version asked for is not one the repository has for this ship. */
    data class Conflict(val pluginName: PluginName, val requested: PluginVersion, val available: List<PluginVersion>) : Problem()
  }
}

interface PluginRepository {
  /** The versions of [name] that run on a ship of [shipVersion], oldest first; none when there is no such plugin. */
  suspend fun versions(name: PluginName, shipVersion: PluginVersion): List<PluginVersion>
}

/** Resolves each plugin [config] asks for against [repository]; the ones that cannot be resolved become problems. */
suspend fun resolveWorkspacePlugins(config: PluginsConfig, shipVersion: PluginVersion, repository: PluginRepository): PluginResolutionResult {
  val requested = LinkedHashMap<PluginName, PluginVersion?>()
  for (command in config.commands) when (command) {
    is PluginCommand.Enable -> requested[command.name] = command.version
    is PluginCommand.Disable -> requested.remove(command.name)
  }
  val problems = mutableListOf<PluginResolutionResult.Problem>()
  val resolved = LinkedHashMap<PluginName, PluginVersion>()
  for ((name, version) in requested) {
    val available = repository.versions(name, shipVersion)
    when {
      available.isEmpty() -> problems += PluginResolutionResult.Problem.PluginNotFound(name)
      version != null && version !in available -> problems += PluginResolutionResult.Problem.Conflict(name, version, available)
      else -> resolved[name] = version ?: available.last()
    }
  }
  return PluginResolutionResult(ResolvedPluginsConfig(shipVersion, resolved), problems)
}

data class Layer(val name: String)

/** The layers the workspace server loads: the shared one and its own. */
val workspaceLayers: List<Layer> = listOf(Layer("common"), Layer("workspace"))
