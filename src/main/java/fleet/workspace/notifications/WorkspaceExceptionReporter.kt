/*
 * Records each reported exception as a new SharedExceptionEntity created inside a shared change
 * transaction. It inherits the reporting cap from ExceptionLimiter, which defaults to 20 here. The
 * overflow path builds a substitute event rather than storing the triggering one.
 */
package fleet.workspace.notifications

import fleet.common.notifications.ExceptionLimiter
import fleet.common.notifications.SharedExceptionEntity
import fleet.common.notifications.SharedExceptionsOverflow
import fleet.common.notifications.initSharedNotification
import fleet.kernel.change
import fleet.kernel.shared
import fleet.util.ExceptionEvent
import fleet.util.ThrowableHolder

class WorkspaceExceptionReporter(maxReported: Int = 20) : ExceptionLimiter(maxReported) {
  suspend fun reportException(event: ExceptionEvent) {
    change {
      shared {
        new(SharedExceptionEntity::class) {
          initSharedNotification()
          this.event = event
        }
      }
    }
  }

  /**
   * The substitute event wraps a SharedExceptionsOverflow and keeps the original component name;
   * with the default cap, the message reads "Exceptions limit reached: 20".
   */
  suspend fun reportExceptionOverflow(event: ExceptionEvent) {
    reportException(ExceptionEvent(ThrowableHolder(SharedExceptionsOverflow()),
                                   "Exceptions limit reached: $maxReported",
                                   event.readableComponentName))
  }
}
