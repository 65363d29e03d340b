// Stand-in for the platform's long-running processes (fleet.common.lrp): holds only what src/main calls.
package fleet.common.lrp

import fleet.api.HostId

/** A process the file-system daemon of [hostId] runs under [id]. */
data class LrpTask(val hostId: HostId, val id: String)
