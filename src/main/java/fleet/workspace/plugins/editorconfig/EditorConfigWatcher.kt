package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.entity
import fleet.api.parent
import fleet.common.document.EditorConfigEntity
import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.Pattern
import fleet.kernel.plugins.ContributionScope

/**
 * Keeps every .editorconfig file open as the EditorConfigEntity of its directory, which applies to
 * the files below it; the entity goes with the document.
 */
fun ContributionScope.createEditorConfigWatcher() {
  new(ConfigWatcherEntity::class) {
    filePathSuffix = listOf(Pattern("", ".editorconfig"))
    factory = { file ->
      val document = file.document
      if (document != null && entity(EditorConfigEntity.editorConfigDocumentAttr, document) == null) {
        EditorConfigEntity.new {
          it[EditorConfigEntity.editorConfigDocumentAttr] = document
          // The entity is keyed by the file's directory, not by the file itself.
          it[EditorConfigEntity.fileAddressAttr] = file.fileAddress.parent()!!
        }
      }
    }
  }
}
