/*
 * Writes a byte stream to a file through the history-aware file API in OpenMode.New, with a null
 * expected content hash, returning the resulting ContentChange or IOError unchanged.
 */
package fleet.workspace.undo

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.FsApiWithHistory
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel

internal class WriteResultNew(
  private val fsdApiWithHistory: FsApiWithHistory,
  private val fileAddress: FileAddress,
) {
  suspend operator fun invoke(bytes: ReceiveChannel<Blob>): RpcResult<ContentChange, IOError> = fsdApiWithHistory.writeFileStoreContents(
    path = fileAddress.path,
    bytes = bytes,
    expectContentHash = null,
    openMode = OpenMode.New
  )
}
