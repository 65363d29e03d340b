/*
 * Forwards fetchNotifications on the service type to a supplied invocation handler, passing the
 * method name, a one-element argument array and the caller's continuation. Because the class is
 * abstract, a subclass must supply any FsdErrorReportingService members it leaves unimplemented.
 */
package fleet.workspace.notifications

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

import kotlinx.coroutines.flow.Flow

internal abstract class FsdErrorReportingServiceClientStub(
  val invocationHandler: (String, Array<Any?>, Continuation<Any?>) -> Any?,
) : FsdErrorReportingService {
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
