// Stand-in for the platform's code-insight feed API (fleet.api.workspace): holds only what src/main calls.
package fleet.api.workspace

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.descriptor
import fleet.rpc.remote
import fleet.rpc.signature
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface CodeInsightGateway : RemoteApi<Unit> {
  /** A reset with the open documents and editors, then one update per transaction. */
  suspend fun subscribe(): Flow<CodeInsightUpdate>

  @Suppress("UNCHECKED_CAST")
  companion object : RemoteApiDescriptor<CodeInsightGateway> by descriptor(
    "fleet.api.workspace.CodeInsightGateway",
    { p -> object : CodeInsightGateway { override suspend fun subscribe() = p.remote("subscribe") as Flow<CodeInsightUpdate> } },
    listOf(signature("subscribe", RemoteKind.Flow(RemoteKind.Data(CodeInsightUpdate.serializer()), false))),
    { impl, _, _ -> impl.subscribe() },
  )
}

@Serializable
data class CodeInsightDocumentId(val id: UID)

@Serializable
data class DocumentLocation(val fileAddress: FileAddress?, val lockedReadonly: Boolean = false)

@Serializable
data class CodeInsightDocument(
  val id: CodeInsightDocumentId,
  val text: String,
  val location: DocumentLocation,
  val languageId: LanguageId,
  val mediaType: MediaType,
  val timestamp: Long,
  val version: Long,
)

@Serializable
data class CodeInsightEditor(val id: UID, val documentId: CodeInsightDocumentId)

@Serializable
sealed class CodeInsightEvent {
  @Serializable data class DocumentOpened(val document: CodeInsightDocument) : CodeInsightEvent()
  @Serializable data class DocumentClosed(val documentId: CodeInsightDocumentId) : CodeInsightEvent()
  @Serializable data class DocumentChanged(val documentId: CodeInsightDocumentId, val timestamp: Long, val op: Operation, val newVersion: Long) : CodeInsightEvent()
  @Serializable data class DocumentProfileChanged(
    val documentId: CodeInsightDocumentId,
    val newLocation: DocumentLocation,
    val newLanguageId: LanguageId,
    val newMediaType: MediaType,
  ) : CodeInsightEvent()
  @Serializable data class DocumentSaved(val documentId: CodeInsightDocumentId, val timestamp: Long) : CodeInsightEvent()
  @Serializable data class EditorOpened(val editor: CodeInsightEditor) : CodeInsightEvent()
  @Serializable data class EditorClosed(val editor: CodeInsightEditor) : CodeInsightEvent()
}

@Serializable
sealed class CodeInsightUpdate {
  @Serializable data class Reset(val documents: List<CodeInsightDocument>, val editors: List<CodeInsightEditor>, val clock: Map<UID, Long>) : CodeInsightUpdate()

  @Serializable data class Transaction(val events: List<CodeInsightEvent>, val origin: UID?) : CodeInsightUpdate()
}
