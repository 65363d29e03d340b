package fleet.workspace.notifications

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import kotlinx.coroutines.flow.Flow

/**
 * Every call becomes one invocationHandler call, keyed by the method name, with the arguments
 * packed in declaration order.
 */
internal class FsdErrorReportingApiClientStub(
  val invocationHandler: (String, Array<Any?>, Continuation<Any?>) -> Any?,
) : FsdErrorReportingApi {
  // Hands the caller's continuation straight to the handler and returns its result as is
  @Suppress("UNCHECKED_CAST")
  override suspend fun fetchNotifications(lastSeen: ErrorNotificationTimestamp?): Flow<ErrorNotification> =
    suspendCoroutineUninterceptedOrReturn { continuation ->
      invocationHandler(
        "fetchNotifications",
        arrayOf(lastSeen),
        continuation as Continuation<Any?>,
      )
    }
}
