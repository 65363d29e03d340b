// Stand-in for the platform's entity store (com.jetbrains.rhizomedb): holds only what src/main calls.
package com.jetbrains.rhizomedb

import kotlin.reflect.KClass

typealias EID = Int

/** One attribute of the store, named "<declaring interface FQN>/<property>". Equal by ident. */
data class Attribute(val ident: String)

/** A typed attribute of entities of type [E] holding values of type [V] (nullable where V is). */
class EntityAttribute<in E : Entity, V>(val attr: Attribute)

/** Root of every entity: a handle on an eid, equal to another handle of the same eid. */
interface Entity {
  val eid: EID

  companion object {
    /** Written on creation with `entityType(K::class)` as its value. */
    val type: EntityAttribute<Entity, Any> = EntityAttribute(Attribute("com.jetbrains.rhizomedb.Entity/type"))
  }
}

/** Marker for interface-style entities (members are attributes named after the interface). */
interface LegacyEntity : Entity

// The project imports these two from fleet.kernel; the aliases keep stand-ins written against this file working.
typealias DurableEntity = fleet.kernel.DurableEntity
typealias SharedEntity = fleet.kernel.SharedEntity

/**
 * The companion of a new-style entity type. Its attributes are made with [attribute], whose ident is
 * "<entity interface FQN>/<name>", the same ident a proxy getter of that interface reads.
 */
abstract class EntityType<E : Entity>(val entityClass: KClass<E>) {
  protected fun <V> attribute(name: String): EntityAttribute<E, V> =
    EntityAttribute(Attribute("${entityClass.java.name}/$name"))

  /** The live entities of this type (or a subtype) in the bound db. */
  fun all(): Set<E> = byEntityType(entityClass)
}
