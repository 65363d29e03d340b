/*
 * Brings a mutable document to a target text by applying an operation deduced from the first
 * stored content version to that text.
 */
package fleet.workspace.undo

import andel.editor.MutableDocument
import andel.operation.Operation
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.applyDiff

internal class UpdatedInplaceDocument(private val contentVersions: List<String>, private val contentString: String) :
  (MutableDocument) -> Unit {
  override fun invoke(document: MutableDocument) {
    // An empty contentVersions makes first() throw NoSuchElementException.
    document.applyDiff(
      VersionedOperation(
        sinceVersion = 0L,
        operation = contentVersions.first()
          .let { fromString -> Operation.deduceOperation(fromString, contentString) }
      ))
  }
}
