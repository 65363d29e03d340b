// Stand-in for the platform's log-collection API (fleet.api.workspace): holds only what src/main calls.
package fleet.api.workspace

import fleet.api.ProtocolPath
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.descriptor
import kotlinx.serialization.Serializable

interface LogCollector : RemoteApi<LogCollectorMeta> {
  companion object : RemoteApiDescriptor<LogCollector> by descriptor("fleet.api.workspace.LogCollector", { object : LogCollector {} })
}

@Serializable
data class LogCollectorMeta(val name: String, val logsPath: ProtocolPath)
