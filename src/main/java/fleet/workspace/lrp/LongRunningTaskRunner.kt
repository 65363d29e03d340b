/*
 * Keeps an index of runners for long-running processes: the worker launches once per LrpService,
 * finds or creates its runner in one change, and logs which provider runs the host's processes.
 * The runner stays tied to its service by cascade delete and is found by host through the
 * companion's lookup.
 */
package fleet.workspace.lrp

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.HostId
import fleet.api.lrp.LrpApi
import fleet.common.lrp.LrpService
import fleet.common.topology.servingHostId
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker

/**
 * The runner of long-running processes on [hostId]; goes when its [service] does.
 */
interface LongRunningTaskRunner : LegacyEntity {
  /**
   * Set once from the service's servingHostId when the runner is created.
   */
  var hostId: HostId

  @CascadeDeleteBy
  var service: LrpService

  val lrpApi: LrpApi get() = service

  companion object : EntityType<LongRunningTaskRunner>(LongRunningTaskRunner::class) {
    private val hostIdAttr = attribute<HostId>("hostId")

    /**
     * Returns null when no runner has this host.
     */
    fun lookup(hostId: HostId): LongRunningTaskRunner? = entity(hostIdAttr, hostId)
  }
}

/**
 * Keeps the runner index: one LongRunningTaskRunner per LrpService, under the host it serves.
 */
fun ContributionScope.longRunningProcessesWorkers() {
  worker("long running process runners") {
    launchOnEachEntity<LrpService> { service ->
      val runner = change {
        // Looking up first means a relaunch for the same service reuses its runner instead of
        // adding a second one.
        lookupOne(LongRunningTaskRunner::service, service) ?: new(LongRunningTaskRunner::class) {
          this.hostId = service.servingHostId
          this.service = service
        }
      }
      LrpWorker.logger.info { "Long running processes of ${runner.hostId} run by ${service.provider.presentableName}" }
    }
  }
}
