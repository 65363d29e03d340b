// Stand-in for the platform's durable entities (fleet.kernel): holds only what src/main calls.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityAttribute
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.find
import fleet.util.UID

/** An entity with a durable id; `uid` is the attribute [Durable.id], filled with a random UID on creation. */
interface DurableEntity : LegacyEntity {
  var uid: UID
}

interface SharedEntity : DurableEntity

object Durable {
  val id: EntityAttribute<Entity, UID> = EntityAttribute(Attribute("fleet.kernel.DurableEntity/uid"))

  /** Which storage persists the entity; the value is the storage's key (fleet.common.workspaceDbStorageKey). */
  val storageKeyAttr: EntityAttribute<Entity, Any?> = EntityAttribute(Attribute("fleet.kernel.Durable/storageKey"))
}

fun byUidOrNull(uid: UID): Entity? = find<Entity>(null, Durable.id.attr, uid).firstOrNull()

fun byUid(uid: UID): Entity = byUidOrNull(uid) ?: error("No entity with uid $uid")

@JvmName("byUidOrNullOf")
inline fun <reified E : Entity> byUidOrNull(uid: UID): E? = byUidOrNull(uid) as? E

@JvmName("byUidOrNullReceiver")
inline fun <reified E : Entity> UID.byUidOrNull(): E? = byUidOrNull(this) as? E
