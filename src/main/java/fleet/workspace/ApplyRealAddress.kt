package fleet.workspace

import fleet.common.WorkspaceEntity

/**
 * Records on the workspace entity where the server listens.
 */
fun WorkspaceEntity.applyRealAddress(address: RealAddress) {
  // Routes read these back from the workspace entity; urlRoute treats a null port as not listening
  // yet.
  host = address.host
  port = address.port
}
