/*
 * Returns the host and port of the engine's first resolved connector, and throws if none are
 * resolved.
 */
package fleet.workspace

import io.ktor.server.engine.ApplicationEngine

suspend fun resolveConnectorAddress(engine: ApplicationEngine): Pair<String, Int> {
  val connector = engine.resolvedConnectors().first()
  return connector.host to connector.port
}
