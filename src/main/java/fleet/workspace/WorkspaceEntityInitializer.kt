/*
 * Builds the workspace entity for a given contribution scope and then registers the workspace
 * services into that same scope, using only inputs fixed at construction. Because the class is
 * itself a function from scope to entity, it can be passed wherever such a factory is expected,
 * and each call repeats both steps for the scope it receives.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.WorkspaceEntity
import fleet.common.commonInstructionSet
import fleet.common.initWorkspaceEntity
import fleet.kernel.Kernel
import fleet.kernel.plugins.ContributionScope
import fleet.rpc.core.Serialization

internal class WorkspaceEntityInitializer(private val name: String,
                                         private val workspaceId: WorkspaceId,
                                         private val workspaceHostId: HostId,
                                         private val lobbyAddress: String,
                                         private val kernel: Kernel,
                                         private val localConnection: LocalConnection,
                                         private val serialization: Serialization) : (ContributionScope) -> WorkspaceEntity {
  override fun invoke(scope: ContributionScope): WorkspaceEntity {
    return initWorkspaceEntity(scope,
                               name,
                               workspaceId,
                               workspaceHostId,
                               lobbyAddress).also {
      // Registration runs inside also, so it happens only after initWorkspaceEntity has returned,
      // and the entity that was built is still the value returned; the instruction set passed is
      // always commonInstructionSet.
      scope.registerWorkspaceServices(
        workspaceId = workspaceId,
        workspaceHostId = workspaceHostId,
        kernel,
        localConnection,
        commonInstructionSet,
        serialization
      )
    }
  }
}
