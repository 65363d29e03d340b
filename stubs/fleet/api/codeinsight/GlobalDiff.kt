// Stand-in for the platform's cross-file diff (fleet.api.codeinsight): holds only what src/main calls.
package fleet.api.codeinsight

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.workspace.document.VersionedOperation
import fleet.util.UID

data class GlobalDiff(
  val movedFiles: Map<FileAddress, FileAddress> = emptyMap(),
  val changedDocuments: Map<UID, VersionedOperation> = emptyMap(),
  val changedFiles: Map<FileAddress, Operation> = emptyMap(),
  val addedFiles: Map<FileAddress, String> = emptyMap(),
  val removedFiles: Map<FileAddress, String> = emptyMap(),
)
