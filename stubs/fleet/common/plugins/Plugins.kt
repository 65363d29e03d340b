// Stand-in for the platform's workspace plugin configuration (fleet.common.plugins): holds only what src/main calls.
package fleet.common.plugins

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.SharedEntity
import fleet.bundles.PluginCommand
import fleet.bundles.PluginName
import fleet.bundles.PluginRepository
import fleet.bundles.PluginVersion
import fleet.bundles.PluginsConfig
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.notifications.SharedNotificationEntity
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.ShipLayerSelector
import fleet.rpc.core.Serialization
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/** How the workspace gets its plugin configuration. */
sealed class PluginConfigResolutionMode {
  /** Already resolved by the launcher. */
  data class Resolved(val config: ResolvedPluginsConfig) : PluginConfigResolutionMode()

  /** To be resolved by the workspace: [config] (the [defaultConfig] commands, then the user's) against [trustedRepository]. */
  data class Resolve(val config: PluginsConfig, val defaultConfig: PluginsConfig, val trustedRepository: PluginRepository) : PluginConfigResolutionMode()
}

/** The plugin configuration the workspace runs with. */
interface WorkspaceResolvedPluginsConfigEntity : SharedEntity {
  var resolvedPluginsConfig: ResolvedPluginsConfig
}

/** What a client approved: the commands it added to the default configuration, or a whole configuration. */
sealed class ApproveTarget {
  data class Commands(val commands: List<PluginCommand>) : ApproveTarget()
  data class Config(val config: ResolvedPluginsConfig) : ApproveTarget()
}

fun presentation(target: ApproveTarget): String = when (target) {
  is ApproveTarget.Commands -> "commands ${target.commands}"
  is ApproveTarget.Config -> "config ${target.config}"
}

/** A client's approval; [confirmedConfig] is set when the workspace applies a configuration because of it. */
interface WorkspaceResolvedConfigApprovalEntity : SharedEntity {
  var approvedTarget: ApproveTarget
  var confirmedConfig: ResolvedPluginsConfig?
}

/** A configuration proposed to the user. */
interface WorkspaceConfigUpdateEntity : SharedEntity {
  var proposedConfig: ResolvedPluginsConfig
}

/** Tells clients of a proposed configuration; it goes with the proposal. */
interface WorkspaceResolvedPluginsConfigUpdateEntity : SharedNotificationEntity {
  @CascadeDeleteBy var update: WorkspaceConfigUpdateEntity
}

/** A plugin that could not be resolved. */
interface WorkspacePluginsResolutionProblemEntity : SharedEntity {
  var pluginName: PluginName
}

/** Plugins are on this program's class path and contribute through `contribute`; a bundle has nothing more to load. */
@Suppress("UNUSED_PARAMETER")
fun loadShip(scope: ChangeScope, bundle: ShipBundle, layers: Set<ShipLayerSelector>, serialization: Serialization, parentJob: Job, context: CoroutineContext) {}

/** The version of the running ship: this program's, from its jar manifest. */
fun currentShipPluginVersion(): PluginVersion = PluginVersion(PluginsConfig::class.java.`package`?.implementationVersion ?: "dev")
