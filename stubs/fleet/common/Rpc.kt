// Stand-in for the platform's RPC client hooks (fleet.common): holds only what src/main calls.
package fleet.common

import fleet.rpc.client.RequestInterceptor
import fleet.rpc.core.RpcMessage

/** Requests go out as they are: one kernel needs no causality clock. */
object ClientCausalityRequestInterceptor : RequestInterceptor {
  override suspend fun intercept(req: RpcMessage.CallRequest, proceed: suspend (RpcMessage.CallRequest) -> RpcMessage) = proceed(req)
}
