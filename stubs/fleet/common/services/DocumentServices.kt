// Stand-in for the platform's per-document service records (fleet.common.services): holds only what src/main calls.
package fleet.common.services

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.DocumentStatus
import fleet.common.document.EditorEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.util.UID

/** Which projects and APIs [serviceProviderEntity] serves for the document [documentUid]. */
interface DocumentServiceInfoEntity : LegacyEntity {
  var serviceProviderEntity: ServiceProviderEntity
  var documentUid: UID
  var projects: List<String>
  var apis: List<String>
}

/** Records [status] for [provider], replacing its earlier record for the same document. */
fun ChangeScope.updateOrCreate(status: DocumentStatus, provider: ServiceProviderEntity) {
  val info = lookup(DocumentServiceInfoEntity::documentUid, status.uid).firstOrNull { it.serviceProviderEntity == provider }
    ?: new(DocumentServiceInfoEntity::class) {
      serviceProviderEntity = provider
      documentUid = status.uid
    }
  info.projects = status.projects
  info.apis = status.apis
}

/** The one [T] among the providers serving the editor's document. */
inline fun <reified T : ServiceEntity<*>> EditorEntity.singleService(): T? {
  val providers = lookup(DocumentServiceInfoEntity::documentUid, document.uid).mapTo(HashSet()) { it.serviceProviderEntity }
  return byEntityType(T::class).singleOrNull { it.provider in providers }
}
