package fleet.workspace

import kotlinx.serialization.Serializable

/**
 * How the server is started; read from JSON with [WorkspaceOptionsSerializer].
 */
@Serializable
data class WorkspaceOptions(
  val projectDirs: List<String> = emptyList(),
  val providersToWarmup: List<String> = emptyList(),
  val enableSmartMode: Boolean = false,
)
