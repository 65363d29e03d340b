// Stand-in for the platform's document API types (fleet.api.workspace.document): holds only what src/main calls.
package fleet.api.workspace.document

import andel.operation.Operation
import fleet.api.StringIdSerializer
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import kotlinx.serialization.Serializable

@Serializable(with = LanguageId.S::class)
data class LanguageId(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<LanguageId>("LanguageId", ::LanguageId, LanguageId::value)
}

@Serializable(with = MediaType.S::class)
data class MediaType(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<MediaType>("MediaType", ::MediaType, MediaType::value)
}

/** [operation] applies to the document as it was at version [sinceVersion]. */
data class VersionedOperation(val sinceVersion: Long, val operation: Operation) {
  val timestamp: Long get() = sinceVersion
}

@Serializable
data class ContentChange(
  val contentBefore: BlobObjectHandle? = null,
  val contentAfter: BlobObjectHandle? = null,
  val directoryBefore: Boolean = false,
  val directoryAfter: Boolean = false,
  val fileAttributes: fleet.api.NativeFileAttributes? = null,
) {
  fun inverse() = ContentChange(contentAfter, contentBefore, directoryAfter, directoryBefore, fileAttributes)
}
