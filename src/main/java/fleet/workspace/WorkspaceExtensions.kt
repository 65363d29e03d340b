/*
 * Registers the workspace's contributions in a ContributionScope: a run of extension helpers,
 * several named background workers, an index contract for LongRunningTaskRunner, and a
 * post-install hook. Of the two ids passed in, the workspace id goes only to globalUndoServices
 * and the host id only to rosettaEmulationWorker. The document-workers block is the one with its
 * own logic: it pairs each DocumentEntity with its file entity and then starts runDocumentWorkers
 * separately for each pair.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.migratePreferencesFromUserHomeIfNeeded
import fleet.common.document.DocumentEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.runDocumentWorkers
import fleet.common.document.documentsReclaiming
import fleet.common.document.editLogEntityGc
import fleet.common.ship.postInstallHook
import fleet.common.topology.indexContract
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.plugins.priorityWorker
import fleet.kernel.rete.each
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.launchOnEach
import fleet.workspace.fs.fileNameMatchersExt
import fleet.workspace.fs.listenToFsWatcherEntities
import fleet.workspace.lrp.LongRunningTaskRunner
import fleet.workspace.lrp.longRunningProcessesWorkers
import fleet.workspace.migration.restoreWorkspaceRoots
import fleet.workspace.notifications.fsdNotificationsWorker
import fleet.workspace.plugins.editorconfig.subscribeForEditorConfigFromBackendOnDocumentCreation
import fleet.workspace.plugins.editorconfig.createEditorConfigWatcher
import fleet.workspace.project.registerWorkspaceRootApi
import fleet.workspace.settings.propertyToExcludedEntities
import fleet.workspace.settings.sharedSettingsFileCleanUp
import fleet.workspace.settings.createWorkspaceConfigFileWatcher
import fleet.workspace.undo.globalUndoServices
import fleet.workspace.workspace.rosettaEmulationWorker

fun ContributionScope.workspaceExtensions(workspaceId: WorkspaceId, workspaceHostId: HostId) {
  createEditorConfigWatcher()
  sharedSettingsFileCleanUp()
  createWorkspaceConfigFileWatcher()
  documents()
  fileNameMatchersExt()
  fsdNotificationsWorker()
  globalUndoServices(workspaceId)
  openDefaultFsdProjectRoot()
  propertyToExcludedEntities()
  registerWorkspaceRootApi()
  restoreWorkspaceRoots()
  subscribeForEditorConfigFromBackendOnDocumentCreation()
  rosettaEmulationWorker(workspaceHostId)
  longRunningProcessesWorkers()

  worker("listening to watcher entities") {
    listenToFsWatcherEntities()
  }

  // This block is a priority worker, unlike the plain workers below it; launchOnEach runs its
  // block once for each document and file-entity pair that mapNotNull yields.
  priorityWorker("document workers") {
    // documents without a file entity are skipped
    DocumentEntity.each().mapNotNull { doc ->
      (doc.documentFileEntity ?: return@mapNotNull null) to doc
    }.launchOnEach { (documentFile, document) ->
      documentFile.runDocumentWorkers(document)
    }
  }

  // Documents and edit-log entities each get their own garbage-collection worker, told apart by
  // the name string.
  worker("documents gc") { documentsReclaiming() }

  worker("EditorLogEntity gc") { editLogEntityGc() }

  // LongRunningTaskRunner is registered through indexContract, separately from the
  // longRunningProcessesWorkers call above.
  indexContract(LongRunningTaskRunner)

  // The preferences migration is not run while the contributions are registered; it is handed to
  // postInstallHook instead.
  postInstallHook {
    migratePreferencesFromUserHomeIfNeeded()
  }
}
