/*
 * Builds a RealAddress from the given host and port, then runs body in the caller's scope with it.
 */
package fleet.workspace

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runWithAddress(
  body: suspend CoroutineScope.(RealAddress) -> Unit,
  connectorHost: String,
  connectorPort: Int,
) {
  body(this, RealAddress(connectorHost, connectorPort))
}
