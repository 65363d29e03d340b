// Stand-in for the platform's RPC connection registry (fleet.rpc.server): holds only what src/main calls.
package fleet.rpc.server

import fleet.util.UID
import kotlinx.coroutines.flow.*

enum class EndpointKind { Client, Provider }

/** The sockets connected to the RPC endpoint. */
class ActiveConnections {
  sealed class Update {
    data class Connected(val kind: EndpointKind, val route: UID, val socketId: String, val presentableName: String) : Update()
    data class Disconnected(val kind: EndpointKind, val socketId: String) : Update()
  }

  private val live = MutableStateFlow<Map<String, Update.Connected>>(emptyMap())

  /** The live connections by socket id. */
  val connections: StateFlow<Map<String, Update.Connected>> = live.asStateFlow()

  /** Connected for each live connection, then every connect and disconnect as it happens. */
  val updates: Flow<Update> = flow {
    var seen = emptyMap<String, Update.Connected>()
    live.collect { now ->
      (seen - now.keys).values.forEach { emit(Update.Disconnected(it.kind, it.socketId)) }
      (now - seen.keys).values.forEach { emit(it) }
      seen = now
    }
  }

  fun connected(connection: Update.Connected) = live.update { it + (connection.socketId to connection) }

  fun disconnected(socketId: String) = live.update { it - socketId }
}
