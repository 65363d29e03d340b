// Stand-in for the platform's code-insight feed API (fleet.api.workspace): holds only what src/main calls.
package fleet.api.workspace

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.descriptor
import fleet.util.UID

interface CodeInsightGateway : RemoteApi<Unit> {
  companion object : RemoteApiDescriptor<CodeInsightGateway> by descriptor("fleet.api.workspace.CodeInsightGateway", { object : CodeInsightGateway {} })
}

data class CodeInsightDocumentId(val id: UID)

data class DocumentLocation(val fileAddress: FileAddress?, val lockedReadonly: Boolean = false)

data class CodeInsightDocument(
  val id: CodeInsightDocumentId,
  val text: String,
  val location: DocumentLocation,
  val languageId: LanguageId,
  val mediaType: MediaType,
  val timestamp: Long,
  val version: Long,
)

data class CodeInsightEditor(val id: UID, val documentId: CodeInsightDocumentId)

sealed class CodeInsightEvent {
  data class DocumentOpened(val document: CodeInsightDocument) : CodeInsightEvent()
  data class DocumentClosed(val documentId: CodeInsightDocumentId) : CodeInsightEvent()
  data class DocumentChanged(val documentId: CodeInsightDocumentId, val timestamp: Long, val op: Operation, val newVersion: Long) : CodeInsightEvent()
  data class DocumentProfileChanged(
    val documentId: CodeInsightDocumentId,
    val newLocation: DocumentLocation,
    val newLanguageId: LanguageId,
    val newMediaType: MediaType,
  ) : CodeInsightEvent()
  data class DocumentSaved(val documentId: CodeInsightDocumentId, val timestamp: Long) : CodeInsightEvent()
  data class EditorOpened(val editor: CodeInsightEditor) : CodeInsightEvent()
  data class EditorClosed(val editor: CodeInsightEditor) : CodeInsightEvent()
}

sealed class CodeInsightUpdate {
  data class Reset(val documents: List<CodeInsightDocument>, val editors: List<CodeInsightEditor>, val clock: Map<UID, Long>) : CodeInsightUpdate()

  data class Transaction(val events: List<CodeInsightEvent>, val origin: UID?) : CodeInsightUpdate()
}
