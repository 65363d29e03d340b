package fleet.workspace.undo

import fleet.api.IOError
import fleet.util.UID

/**
 * Why a [ModificationRequest] did not apply.
 */
sealed class FileModificationProblem {
  /**
   * The request applies once rewritten as [updatedRequest] (rebased, or redirected to a document).
   */
  class RetriableProblem(val updatedRequest: ModificationRequest) : FileModificationProblem()

  /**
   * A problem that no rewritten request can solve. toString gives class and message, e.g.
   * "DocumentExpired: document <id> is closed".
   */
  sealed class NonRetriableProblem(val message: String) : FileModificationProblem() {
    override fun toString() = "${javaClass.simpleName}: $message"
  }

  class DocumentExpired(val documentId: UID) : NonRetriableProblem("document $documentId is closed")
  class Error(message: String) : NonRetriableProblem(message)
  class FsError(val error: IOError) : NonRetriableProblem("file system error: ${error.message}")
  class NonResolvableConflict(message: String) : NonRetriableProblem(message)
  /**
   * A single shared instance, since this problem carries no data.
   */
  object UnknownInitialState : NonRetriableProblem("the file history does not reach the expected content")
}
