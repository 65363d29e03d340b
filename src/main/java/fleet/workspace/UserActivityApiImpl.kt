/*
 * Records a user's last activity time as epoch milliseconds inside an asynchronous kernel change.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.UserActivityApi
import fleet.api.UserId
import fleet.common.user.UserEntity
import fleet.kernel.Kernel
import java.time.Instant

class UserActivityApiImpl(val kernel: Kernel) : UserActivityApi {
  override suspend fun reportUserActivity(userId: UserId) {
    kernel.changeAsync {
      // An unknown userId matches no entity, so nothing is written.
      lookupOne(UserEntity::userId, userId)?.let {
        it.lastSeenUTC = Instant.now().toEpochMilli()
      }
    }
  }
}
