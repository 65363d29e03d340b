/*
 * Shared entity that ties a DocumentEntity to an EditorConfigEntity and an EditorConfigService,
 * with deletion links on all three references.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.CascadeDelete
import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.Unique

import fleet.common.EditorConfigService
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorConfigEntity
import fleet.kernel.SharedEntity

interface BackendEditorConfig : SharedEntity {
  @Unique
  @CascadeDeleteBy
  var document: DocumentEntity

  @CascadeDelete
  @CascadeDeleteBy
  var editorConfig: EditorConfigEntity

  @CascadeDeleteBy
  var backendService: EditorConfigService
}
