/*
 * Stops the engine with a 200 ms grace period and a 300 ms hard timeout.
 */
package fleet.workspace

import io.ktor.server.engine.ApplicationEngine

suspend fun stopEngine(engine: ApplicationEngine) {
    engine.stop(200, 300)
}
