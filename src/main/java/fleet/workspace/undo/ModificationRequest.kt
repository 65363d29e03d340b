package fleet.workspace.undo

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.api.workspace.document.VersionedOperation
import fleet.util.UID
import java.nio.charset.Charset

/**
 * One step of a global undo or diff, applied by [ModificationProcessor].
 */
sealed interface ModificationRequest

/**
 * A write of a file's content that expects what the file holds now.
 */
sealed class FileModificationRequest : ModificationRequest {
  /**
   * The file the request writes, used to check its current content.
   */
  abstract val fileAddress: FileAddress
}

/**
 * Changes made one after another to one file; only the first "before" and the last "after" matter.
 */
data class ConsequentContentChanges(override val fileAddress: FileAddress, val changes: List<ContentChange>) : FileModificationRequest() {
  /**
   * Undoing a chain undoes the last change first, e.g. [c1, c2] becomes [inverse c2, inverse c1].
   */
  fun inverse() = ConsequentContentChanges(fileAddress, changes.reversed().map { it.inverse() })
}

/**
 * A text to write over [oldContent] (null: the file is created).
 */
data class RebasedChange(
  override val fileAddress: FileAddress,
  val oldContent: BlobObjectHandle?,
  val newContent: String,
  val charset: Charset,
) : FileModificationRequest()

/**
 * An edit to an open document, addressed by its id and checked against its version.
 */
data class DocumentOperationRequest(val document: UID, val operation: VersionedOperation) : ModificationRequest

/**
 * An operation on a file addressed by its path rather than by a document.
 */
data class FileOperationRequest(val fileAddress: FileAddress, val operation: Operation) : ModificationRequest

data class FileMoveRequest(val fromAddress: FileAddress, val toAddress: FileAddress) : ModificationRequest

/**
 * A single instance, so every empty request is equal to every other.
 */
data object EmptyModificationRequest : ModificationRequest
