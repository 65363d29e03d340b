// Stand-in for the platform's shared notifications (fleet.common.notifications): holds only what src/main calls.
package fleet.common.notifications

import com.jetbrains.rhizomedb.SharedEntity
import com.jetbrains.rhizomedb.Unique
import fleet.util.ExceptionEvent
import java.time.Instant

/** Something shown to every client until dismissed. */
interface SharedNotificationEntity : SharedEntity {
  /** Epoch seconds. */
  var createdAt: Long
}

fun SharedNotificationEntity.initSharedNotification() {
  createdAt = Instant.now().epochSecond
}

interface SharedExceptionEntity : SharedNotificationEntity {
  var event: ExceptionEvent
}

class SharedExceptionsOverflow : Throwable()

/** Holds how many exceptions are reported before only an overflow is. */
open class ExceptionLimiter(val maxReported: Int)

/** An error the file-system daemon reported; [time] is the epoch second it arrived. */
interface FsdErrorNotificationSharedEntity : SharedEntity {
  @Unique var id: String
  var errorCode: String
  var time: Long
}
