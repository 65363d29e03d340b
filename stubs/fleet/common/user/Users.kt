// Stand-in for the platform's users and admittances (fleet.common.user): holds only what src/main calls.
package fleet.common.user

import com.jetbrains.rhizomedb.SharedEntity
import com.jetbrains.rhizomedb.Unique
import fleet.common.document.GlobalUndoGroup
import fleet.api.UserId
import fleet.util.bifurcan.List as BifurcanList

/** A user connected to the workspace (made by the sign-in side). */
interface UserEntity : SharedEntity {
  @Unique var userId: UserId
  var clientId: String
  var lastSeenUTC: Long
  /** Backs `globalUndoLog`; null until the user's first global command. */
  var globalUndoGroups: BifurcanList<GlobalUndoGroup>?
}

/** A client's request to join, which the host admits (or not). */
interface AdmittanceEntity : SharedEntity {
  var clientId: String
  var readableUserName: String
  var code: String
  var fingerprint: String
  var admitted: Boolean
}
