package fleet.workspace.user

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.UserId
import fleet.common.user.UserEntity
import fleet.rpc.core.RpcMessage
import fleet.rpc.server.RpcExecutorMiddleware
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The user an RPC call is made for, in the context the call runs in.
 */
class CallerUser(val user: UserEntity) : AbstractCoroutineContextElement(CallerUser) {
  /**
   * The companion key lets code read the user as coroutineContext[CallerUser].
   */
  companion object Key : CoroutineContext.Key<CallerUser>
}

/**
 * Runs a call that names its user (meta "UserId") with that user's UserEntity as [CallerUser] in
 * its context; any other call runs unchanged.
 */
object UserInjectorRpcExecutorMiddleware : RpcExecutorMiddleware {
  override suspend fun execute(request: RpcMessage.CallRequest, execute: suspend (RpcMessage.CallRequest) -> RpcMessage): RpcMessage {
    // A call without "UserId" meta runs unchanged. Meta that does not decode as a UserId throws
    // instead.
    val userId = request.meta["UserId"]?.let { Json.decodeFromJsonElement(UserId.serializer(), it) } ?: return execute(request)
    // An id with no matching user entity also runs the call unchanged rather than failing it.
    val user = lookupOne(UserEntity::userId, userId) ?: return execute(request)
    // The element is in the context only for the duration of this call.
    return withContext(CallerUser(user)) { execute(request) }
  }
}
