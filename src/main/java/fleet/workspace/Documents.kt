package fleet.workspace

import fleet.common.document.DocumentEntity
import fleet.common.document.EditLogEntity
import fleet.common.document.EditorConfigEntity
import fleet.kernel.plugins.ContributionScope

/**
 * The workspace's document model; its DocumentService comes with the workspace entity (initWorkspaceEntity).
 */
fun ContributionScope.documents() {
  // Registers the three document entity types in this contribution scope, alongside the document
  // service the workspace entity brings.
  register(DocumentEntity)
  register(EditLogEntity)
  register(EditorConfigEntity)
}
