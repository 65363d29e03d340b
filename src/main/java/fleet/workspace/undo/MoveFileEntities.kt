package fleet.workspace.undo

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.document.DocumentFileEntity
import fleet.common.fs.BinaryFileEntity

/**
 * After a directory moved from [from] to [to], points the file entities that lay under it at their new place.
 */
fun ChangeScope.moveFileEntities(from: FileAddress, to: FileAddress) {
  // Paths are compared by whole components, so /a/b does not match /a/bc.
  val prefix = from.path.components
  fun moved(address: FileAddress): FileAddress? =
    if (address.hostId == from.hostId && address.path.components.take(prefix.size) == prefix)
      // E.g. from /a to /x/y: /a/b/c becomes /x/y/b/c, on the host of [to]. An address equal to
      // [from] itself also matches.
      FileAddress(to.hostId, ProtocolPath(to.path.components + address.path.components.drop(prefix.size)))
    else null
  // Only document and binary file entities are moved; entities on another host are left alone.
  byEntityType(DocumentFileEntity::class).forEach { file -> moved(file.fileAddress)?.let { file.fileAddress = it } }
  byEntityType(BinaryFileEntity::class).forEach { file -> moved(file.fileAddress)?.let { file.fileAddress = it } }
}
