package fleet.workspace

import fleet.api.NetworkDisruptionApi
import fleet.rpc.server.ServerRequestDispatcher

/**
 * Network disruption control over the connections [requestDispatcher] serves.
 */
class NetworkDisruptionApiImpl(val requestDispatcher: ServerRequestDispatcher) : NetworkDisruptionApi
