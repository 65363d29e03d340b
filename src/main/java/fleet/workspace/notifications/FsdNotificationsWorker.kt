package fleet.workspace.notifications

import com.jetbrains.rhizomedb.lookupOne

import fleet.common.notifications.FsdErrorNotificationSharedEntity
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.shared
import fleet.rpc.client.durable
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import java.time.Instant

fun ContributionScope.fsdNotificationsWorker() {
  worker("fsdNotificationsWorker") {
    launchOnEachEntity<FsdErrorReportingService> { errorService ->
      // kept outside of durable so a restarted fetch resumes after the last stored notification
      var lastTimestamp: ErrorNotificationTimestamp? = null
      durable {
        FsdNotificationsWorker.logger.trace { "[${errorService.provider.route}] fetchNotifications" }
        // Each fetch starts strictly from lastTimestamp, null meaning from the beginning; the
        // variable is updated per item once it is stored, so a retry skips only what was stored.
        errorService.fetchNotifications(lastTimestamp).collect { notification ->
          FsdNotificationsWorker.logger.trace { "[${errorService.provider.route}] received $notification" }
          change {
            shared {
              // The lookup by id makes a repeated delivery of the same notification a no-op
              // instead of a duplicate entity.
              lookupOne(FsdErrorNotificationSharedEntity::id, notification.id) ?: new(FsdErrorNotificationSharedEntity::class) {
                this.errorCode = notification.errorCode
                this.id = notification.id
                // Records local receipt time in epoch seconds, not the notification's own ts.
                this.time = Instant.now().epochSecond
              }
            }
          }
          lastTimestamp = notification.ts
        }
      }
    }

  }
}

internal object FsdNotificationsWorker {
  val logger: KLogger = KLoggers.logger(FsdNotificationsWorker::class)
}
