// Stand-in for the platform's document entities (fleet.common.document): holds only what src/main calls.
package fleet.common.document

import andel.AnchorStorage
import andel.EditLog
import andel.text.Text
import andel.undo.UndoLogData
import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.SharedEntity
import com.jetbrains.rhizomedb.Unique
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.util.UID

/** A text being edited, shared with every client. */
interface DocumentEntity : SharedEntity {
  var text: Text
  val writable: Boolean
  val editLogEntity: EditLogEntity
  val sharedAnchorStorage: AnchorStorage
  /** The undo log of each user (by user uid) in this document; null until someone edits it in a command. */
  var undoLogs: Map<UID, UndoLogData>?

  companion object : EntityType<DocumentEntity>(DocumentEntity::class) {
    val textAttr = attribute<Text>("text")
    val writableAttr = attribute<Boolean>("writable")
    val editLogAttr = attribute<EditLogEntity>("editLogEntity")
    val sharedAnchorStorageAttr = attribute<AnchorStorage>("sharedAnchorStorage")
  }
}

/** A document's edit log, kept in its own entity. */
interface EditLogEntity : SharedEntity {
  var editLog: EditLog

  companion object : EntityType<EditLogEntity>(EditLogEntity::class) {
    val editLogAttr = attribute<EditLog>("editLog")
  }
}

val DocumentEntity.editLog: EditLog get() = editLogEntity.editLog

/** The document's version: the number of edits made to it. */
val DocumentEntity.timestamp: Long get() = editLog.timestamp

val DocumentEntity.version: Long get() = timestamp

val DocumentEntity.documentCodeProfile: DocumentCodeProfileEntity? get() = entity(DocumentCodeProfileEntity.documentAttr, this)

val DocumentEntity.location: DocumentLocation? get() = documentCodeProfile?.location

val DocumentEntity.documentFileEntity: DocumentFileEntity? get() = lookupOne(DocumentFileEntity::document, this)

fun ChangeScope.createEmptyEditLog(): EditLogEntity = new(EditLogEntity) { it[EditLogEntity.editLogAttr] = EditLog.empty() }

/** A file on disk and the document open on it, if any. */
interface DocumentFileEntity : SharedEntity {
  @Unique var fileAddress: FileAddress
  @Unique var document: DocumentEntity?
  var readCharset: DetectedCharset?
  /** Number of times the document was written to the file. */
  var writeCount: Long?
  var loadError: String?
  /** Hash of the file content the next save may overwrite (what was last read or written). */
  var hashToOverwrite: String?
}

/** The id DocumentService's save and move take. */
fun DocumentFileEntity.documentFileId(): UID = uid

/** What is left of a document closed because its file went away. */
interface DeletedDocumentEntity : SharedEntity {
  @Unique var documentId: UID
  var lastFileAddress: FileAddress
}

/** An editor a client has open on a document. */
interface EditorEntity : SharedEntity {
  var document: DocumentEntity
}

/** The editor config (a read-only document) that applies to files below [fileAddress]; it goes with its document. */
interface EditorConfigEntity : SharedEntity {
  @CascadeDeleteBy val editorConfigDocument: DocumentEntity
  var fileAddress: FileAddress

  companion object : EntityType<EditorConfigEntity>(EditorConfigEntity::class) {
    val fileAddressAttr = attribute<FileAddress>("fileAddress")
    val editorConfigDocumentAttr = attribute<DocumentEntity>("editorConfigDocument")
  }
}

/** What a language backend says a document is (its location, language, media type). */
interface DocumentCodeProfileEntity : Entity {
  val document: DocumentEntity
  val location: DocumentLocation?
  val languageId: LanguageId
  val mediaType: MediaType

  companion object : EntityType<DocumentCodeProfileEntity>(DocumentCodeProfileEntity::class) {
    val documentAttr = attribute<DocumentEntity>("document")
    val locationAttr = attribute<DocumentLocation?>("location")
    val languageIdAttr = attribute<LanguageId>("languageId")
    val mediaTypeAttr = attribute<MediaType>("mediaType")
  }
}
