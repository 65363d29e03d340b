package fleet.workspace

import io.ktor.server.application.ApplicationCall

interface ServerEndpoint {
  /**
   * Written as an extension so the implementation can reply through the call it receives.
   */
  fun ApplicationCall.respond()
}

/**
 * Answers [call] through this endpoint.
 */
fun ServerEndpoint.respond(call: ApplicationCall) = call.respond()
