/*
 * Builds a DocumentEntity from a legacy version-one document inside a shared change, copying its
 * text, writability and shared anchor storage. The edit log moves into its own EditLogEntity,
 * which is linked back through editLogAttr.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.getOptional
import fleet.common.document.DocumentEntity
import fleet.common.document.EditLogEntity
import fleet.kernel.Durable
import fleet.kernel.shared

internal object LegacyDocumentMigration : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.shared {
      migrate(LegacyDocumentEntityV1) { legacyDocument ->
        new(DocumentEntity) {
          it[textAttr] = legacyDocument.text
          it[writableAttr] = legacyDocument.writable
          it[editLogAttr] = new(EditLogEntity) { editLog ->
            editLog[EditLogEntity.editLogAttr] = legacyDocument.editLog
            // the legacy document may have no storage key
            editLog[Durable.storageKeyAttr] = legacyDocument.getOptional(Durable.storageKeyAttr)
          }
          it[sharedAnchorStorageAttr] = legacyDocument.sharedAnchorStorage
        }
      }
    }
  }
}

/**
 * Runs the migration against the receiver change scope.
 */
@FleetExperimental
internal fun ChangeScope.migrateEntitiesChange() = LegacyDocumentMigration(this)
