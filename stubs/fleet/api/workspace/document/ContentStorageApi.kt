// Stand-in for the platform's content storage and history-keeping file API (fleet.api.workspace.document): holds only what src/main calls.
package fleet.api.workspace.document

import fleet.api.*
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/** The daemon's store of file contents (blobs by hash) and of each file's history of contents. */
interface ContentStorageApi {
  @Serializable
  data class BlobObjectHandle(val fileHash: String, val charset: DetectedCharset?)

  @Serializable
  data class FileListEntry(val fileAddress: FileAddress, val blob: BlobObjectHandle, val documentVersion: Long?)

  suspend fun createFileList(listEntries: List<FileListEntry>)
  suspend fun createBlob(blob: Blob, charset: DetectedCharset?): BlobObjectHandle
  suspend fun readBlob(handle: BlobObjectHandle): Blob
  suspend fun readString(handle: BlobObjectHandle): String

  /** The file's recorded contents, newest first. */
  suspend fun readFileHistory(fileAddress: FileAddress): Flow<FileListEntry>
}

@Serializable
data class DeletedContent(val content: ContentStorageApi.BlobObjectHandle, val fileAttributes: FileAttributes)

interface FsApiWithHistory {
  /** Fails with FileHashMismatch when the current content's hash is not [expectContentHash]. */
  suspend fun writeFileStoreContents(
    path: ProtocolPath,
    bytes: ReceiveChannel<Blob>,
    expectContentHash: String?,
    openMode: OpenMode,
  ): RpcResult<ContentChange, IOError>

  suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<List<ProtocolPath>, IOError>
  suspend fun deleteFileStoreContent(path: ProtocolPath): RpcResult<DeletedContent, IOError>
  suspend fun readFileStoreContent(path: ProtocolPath): RpcResult<ContentStorageApi.BlobObjectHandle, IOError>

  /** Writes over [expected], or creates a new file when it is null. */
  suspend fun writeFile(path: ProtocolPath, content: ReceiveChannel<Blob>, expected: ContentStorageApi.BlobObjectHandle?) =
    writeFileStoreContents(path, content, expected?.fileHash, if (expected == null) OpenMode.New else OpenMode.Existing)
}
