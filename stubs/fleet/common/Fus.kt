// Stand-in for the platform's usage statistics (fleet.common): holds only what src/main calls.
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi
import fleet.util.UID

/** Usage statistics are not collected here, so the API gets no entity. */
@Suppress("UNUSED_PARAMETER", "UnusedReceiverParameter")
fun ChangeScope.createFusApiEntity(api: FusApi, kind: FusApiKind, uid: UID) {}
