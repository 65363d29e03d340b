/*
 * Wraps creation of the main FUS API entity in a function object over ChangeScope;
 * workspaceServerPart builds it from the API and workspace id and applies it at once to the
 * receiving scope.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.WorkspaceId
import fleet.common.createFusApiEntity
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi

private class CreateMainFusApiEntity(private val mainFusApi: FusApi,
                                     private val workspaceId: WorkspaceId) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    with(scope) {
      // The entity is tagged with kind Main and keyed by the workspace's uid.
      createFusApiEntity(mainFusApi, FusApiKind.Main, workspaceId.uid)
    }
  }
}

/**
 * Records the main FUS API of the workspace server.
 */
internal fun ChangeScope.workspaceServerPart(mainFusApi: FusApi, workspaceId: WorkspaceId) =
  CreateMainFusApiEntity(mainFusApi, workspaceId)(this)
