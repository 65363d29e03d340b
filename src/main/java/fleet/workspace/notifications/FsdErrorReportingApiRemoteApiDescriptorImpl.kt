/*
 * Connects FsdErrorReportingApi to the RPC layer by method name. call dispatches an incoming name
 * and argument array to a real implementation. getSignature describes the parameter and return
 * kinds, built from the data types' serializers. clientStub wraps a proxy function in a stub that
 * routes calls back through that function. Any name other than fetchNotifications raises an error
 * in both call and getSignature.
 */
package fleet.workspace.notifications

import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlin.coroutines.Continuation

import kotlinx.serialization.builtins.nullable

// RemoteApiDescriptor for FsdErrorReportingApi

internal object FsdErrorReportingApiRemoteApiDescriptorImpl: RemoteApiDescriptor<FsdErrorReportingApi> {
  /**
   * args[0] is read without a length check, so the array must hold the lastSeen argument first,
   * even when it is null.
   */
  override suspend fun call(
    impl: FsdErrorReportingApi,
    methodName: String,
    args: Array<Any?>,
  ): Any? =
    when (methodName) {
      "fetchNotifications" -> 
        impl.fetchNotifications(args[0] as ErrorNotificationTimestamp?)
      else -> error("fleet.workspace.notifications.FsdErrorReportingApi does not have method $methodName")
    }

  /**
   * lastSeen is described as nullable data, and the result as a flow of ErrorNotification data.
   */
  override fun getSignature(methodName: String): RpcSignature =
    when (methodName) {
      "fetchNotifications" -> RpcSignature(
        name = "fetchNotifications",
        parameters = arrayOf(
          ParameterDescriptor("lastSeen", RemoteKind.Data(ErrorNotificationTimestamp.serializer().nullable))
        ),
        returnType = RemoteKind.Flow(RemoteKind.Data(ErrorNotification.serializer()), false)
      )
      else -> error("fleet.workspace.notifications.FsdErrorReportingApi does not have method $methodName")
    }

  override fun clientStub(proxy: (String, Array<Any?>, Continuation<Any?>) -> Any?): FsdErrorReportingApi =
    FsdErrorReportingApiClientStub(proxy)

  override val apiFqn: String
    get() = "fleet.workspace.notifications.FsdErrorReportingApi"
}
