/*
 * Records Rosetta emulation as shared RosettaEmulationEntity records by running two independent
 * coroutines in one worker: one checks the workspace process itself, the other checks the provider
 * of each RosettaService it receives.
 */
package fleet.workspace.workspace

import fleet.api.HostId
import fleet.common.topology.hostId
import fleet.common.workspace.RosettaEmulationEntity
import fleet.common.workspace.RosettaService
import fleet.dock.connectors.isUnderRosetta
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.shared
import fleet.util.logging.KLoggers
import kotlinx.coroutines.launch

fun ContributionScope.rosettaEmulationWorker(
  workspaceHostId: HostId,
) = worker("check rosetta emulation on workspace") {
  val logger = KLoggers.logger {}
  launch {
    // The flag comes from the coroutine context; if the isUnderRosetta element is missing or holds
    // null, it counts as false and nothing is written.
    val underRosetta = coroutineContext[isUnderRosetta]?.value?.value ?: false
    if (underRosetta) {
      // The workspace entry uses this fixed name rather than a provider's name.
      val name = "Fleet"
      logger.warn { "Workspace Server is running under Rosetta" }
      change {
        shared {
          new(RosettaEmulationEntity::class) {
            hostId = workspaceHostId
            presentableName = name
          }
        }
      }
    }
  }
  launch {
    // For each RosettaService received, only a service reporting Rosetta produces an entity; the
    // others are skipped.
    each<RosettaService>().collect { service ->
      val underRosetta = service.isUnderRosetta()
      if (underRosetta) {
        logger.warn { "Service Provider ${service.provider.presentableName} is running under Rosetta" }
        change {
          shared {
            new(RosettaEmulationEntity::class) {
              // This entity is keyed by the provider's host, not workspaceHostId.
              hostId = service.provider.hostId
              presentableName = service.provider.presentableName
            }
          }
        }
      }
    }
  }
}
