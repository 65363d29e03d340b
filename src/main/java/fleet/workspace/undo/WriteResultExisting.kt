/*
 * Writes a byte stream over an existing file through the history-aware file API. It passes the
 * fileHash of the given blob handle as the expected content hash.
 */
package fleet.workspace.undo

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.FsApiWithHistory
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel

internal class WriteResultExisting(
  private val fsdApiWithHistory: FsApiWithHistory,
  private val fileAddress: FileAddress,
  private val contentToExpectHandle: ContentStorageApi.BlobObjectHandle,
) {
  /**
   * The RpcResult, holding either the ContentChange or an IOError, is returned to the caller
   * unchanged.
   */
  suspend operator fun invoke(bytes: ReceiveChannel<Blob>): RpcResult<ContentChange, IOError> = fsdApiWithHistory.writeFileStoreContents(
    path = fileAddress.path,
    bytes = bytes,
    expectContentHash = contentToExpectHandle.fileHash,
    openMode = OpenMode.Existing
  )
}
