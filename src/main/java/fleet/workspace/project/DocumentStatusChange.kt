/*
 * Builds a database change that replaces every document service info entry linked to a provider
 * with that provider's initial document statuses, logging each one.
 */
package fleet.workspace.project

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import fleet.api.DocumentSubscription
import fleet.common.document.DocumentEntity
import fleet.common.document.documentFileEntity
import fleet.common.services.DocumentServiceInfoEntity
import fleet.common.services.updateOrCreate
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.byUidOrNull

internal fun documentStatusChange(provider: ServiceProviderEntity, statuses: DocumentSubscription): ChangeScope.() -> Unit {
  // The returned lambda has no effect until it is run inside a change scope.
  return {
    // Deleting the old entries first means that documents the provider no longer reports keep no
    // stale entry.
    lookup(DocumentServiceInfoEntity::serviceProviderEntity, provider).forEach { oldStatus ->
      if (oldStatus.exists()) {
        delete(oldStatus)
      }
    }
    statuses.initialStatuses.forEach { initial ->
      ProjectRootsWorker.log.debug {
        "Initial by ${provider.presentableName} document ${initial.uid.byUidOrNull<DocumentEntity>()?.documentFileEntity?.fileAddress ?: initial.uid} projects ${initial.projects} apis ${initial.apis}"
      }
      updateOrCreate(initial, provider)
    }
  }
}
