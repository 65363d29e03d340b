/*
 * Creates a new WorkspaceResolvedPluginsConfigEntity inside the change scope's shared block, fills
 * it from a PluginResolutionResult, and returns that entity.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.bundles.PluginResolutionResult
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity
import fleet.kernel.shared

internal class InitialPluginConfigChange(private val config: PluginResolutionResult) : (ChangeScope) -> WorkspaceResolvedPluginsConfigEntity {
  override operator fun invoke(scope: ChangeScope): WorkspaceResolvedPluginsConfigEntity =
    scope.shared {
      new(WorkspaceResolvedPluginsConfigEntity::class) {
        // Only the result's config part is stored on the entity.
        resolvedPluginsConfig = config.config
      }
    }
}
