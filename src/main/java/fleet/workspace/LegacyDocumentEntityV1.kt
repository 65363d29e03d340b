package fleet.workspace

import andel.AnchorStorage
import andel.EditLog
import andel.text.Text
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.SharedEntity

/**
 * A document as stored before its edit log moved into its own entity; migrated at start.
 */
interface LegacyDocumentEntityV1 : SharedEntity {
  val text: Text
  val writable: Boolean
  val editLog: EditLog
  val sharedAnchorStorage: AnchorStorage

  /**
   * The entity type lets the start-up migration find documents still stored in this older shape.
   */
  companion object : EntityType<LegacyDocumentEntityV1>(LegacyDocumentEntityV1::class)
}
