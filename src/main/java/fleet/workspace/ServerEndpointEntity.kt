/*
 * Entity keyed by a unique endpoint string, holding a function that yields its ServerEndpoint.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique

interface ServerEndpointEntity : LegacyEntity {
  @Unique
  var endpoint: String

  var respond: () -> ServerEndpoint
}
