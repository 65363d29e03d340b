/*
 * Declares a service entity, identified by the API's full name, that also implements the error
 * reporting API.
 */
package fleet.workspace.notifications

import com.jetbrains.rhizomedb.Ident

import fleet.common.topology.ServiceEntity
import fleet.rpc.Rpc

@Rpc
@Ident("fleet.workspace.notifications.FsdErrorReportingApi")
internal interface FsdErrorReportingService: ServiceEntity<FsdErrorReportingApi>, FsdErrorReportingApi
