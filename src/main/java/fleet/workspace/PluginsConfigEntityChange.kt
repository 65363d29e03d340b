/*
 * A change function that creates a WorkspaceResolvedPluginsConfigEntity in the scope's shared
 * block from a resolution mode's config and returns the new entity.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity
import fleet.kernel.shared

internal class PluginsConfigEntityChange(private val pluginsMode: PluginConfigResolutionMode) : (ChangeScope) -> WorkspaceResolvedPluginsConfigEntity {
  override operator fun invoke(scope: ChangeScope): WorkspaceResolvedPluginsConfigEntity =
    scope.shared {
      new(WorkspaceResolvedPluginsConfigEntity::class) {
        // Precondition: pluginsMode must be Resolved, because any other variant makes this cast
        // throw ClassCastException.
        resolvedPluginsConfig = (pluginsMode as PluginConfigResolutionMode.Resolved).config
      }
    }
}
