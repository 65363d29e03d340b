// Stand-in for the platform's workspace service APIs (fleet.api): holds only what src/main calls.
package fleet.api

import fleet.rpc.*
import kotlinx.serialization.builtins.serializer

interface UserActivityApi : RemoteApi<Unit> {
  suspend fun reportUserActivity(userId: UserId)

  companion object : RemoteApiDescriptor<UserActivityApi> by descriptor(
    "fleet.api.UserActivityApi",
    { p -> object : UserActivityApi { override suspend fun reportUserActivity(userId: UserId) { p.remote("reportUserActivity", userId) } } },
    listOf(signature("reportUserActivity", RemoteKind.Data(Unit.serializer()), "userId" to RemoteKind.Data(UserId.serializer()))),
    { impl, _, args -> impl.reportUserActivity(args[0] as UserId) },
  )
}

interface WorkspaceRootApi : RemoteApi<Unit> {
  companion object : RemoteApiDescriptor<WorkspaceRootApi> by descriptor("fleet.api.WorkspaceRootApi", { object : WorkspaceRootApi {} })
}

interface NetworkDisruptionApi : RemoteApi<Unit> {
  companion object : RemoteApiDescriptor<NetworkDisruptionApi> by descriptor("fleet.api.NetworkDisruptionApi", { object : NetworkDisruptionApi {} })
}
