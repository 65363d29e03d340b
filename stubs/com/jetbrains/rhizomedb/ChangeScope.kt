// Stand-in for the platform's change scope (com.jetbrains.rhizomedb): holds only what src/main calls.
package com.jetbrains.rhizomedb

import fleet.kernel.Durable
import fleet.util.UID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

private val eids = AtomicInteger()

/**
 * One open transaction, bound to the thread that runs the change block. Parts are not modelled:
 * the part arguments are accepted and ignored. An abstract class because `delete(e)`/`e.delete()`
 * and `new(type){}`/`type.new{}` clash on the JVM and need @JvmName.
 */
abstract class ChangeScope internal constructor(internal val tx: Tx) {
  /** Allocates an eid, writes its type and a random [Durable.id], then runs [init] on the new entity. */
  fun <E : Entity> new(c: KClass<E>, init: E.() -> Unit): E {
    val eid = eids.incrementAndGet()
    tx.set(eid, Entity.type.attr, c.java)
    tx.set(eid, Durable.id.attr, UID.random())
    @Suppress("UNCHECKED_CAST") val e = Schema.handle(c.java, eid) as E
    e.init()
    return e
  }

  fun <E : Entity> new(c: KClass<E>, part: Int): E = new(c) {}

  fun <E : Entity> new(part: Int, c: KClass<E>, init: E.() -> Unit): E = new(c, init)

  /** Makes an entity of [type] from the attribute values [init] puts into the builder. */
  fun <T : EntityType<E>, E : Entity> new(type: T, init: context(T) EntityBuilder<E>.(EntityBuilder<E>) -> Unit): E {
    val b = EntityBuilder<E>()
    init(type, b, b)
    return new(type.entityClass) { b.values.forEach { (a, v) -> if (v != null) tx.set(eid, a, v) } }
  }

  @JvmName("newOfType")
  fun <T : EntityType<E>, E : Entity> T.new(init: context(T) EntityBuilder<E>.(EntityBuilder<E>) -> Unit): E = new(this, init)

  fun delete(entity: Entity) = tx.delete(entity.eid)

  @JvmName("deleteReceiver")
  fun Entity.delete() = delete(this)

  /** Runs [instruction]; every instruction run in the change is listed in its transaction. */
  fun mutate(instruction: Instruction) {
    tx.instructions += instruction
    instruction.apply(this)
  }

  fun <T> withDefaultPart(part: Int, f: ChangeScope.() -> T): T = f()

  fun <T> withPartOf(entity: Entity, f: ChangeScope.() -> T): T = f()

  @Suppress("UNCHECKED_CAST")
  operator fun <E : Entity, V> E.get(a: EntityAttribute<E, V>): V = tx.db[eid, a.attr] as V

  operator fun <E : Entity, V> E.set(a: EntityAttribute<E, V>, v: V) = tx.set(eid, a.attr, v)
}

/** Collects the initial attribute values of a new entity; a null value leaves the attribute unset. */
class EntityBuilder<E : Entity> internal constructor() {
  internal val values = LinkedHashMap<Attribute, Any?>()

  operator fun <V> set(a: EntityAttribute<E, V>, v: V) {
    values[a.attr] = v
  }
}

/** Something `mutate` can run inside a change. */
interface Instruction {
  fun apply(scope: ChangeScope)
}

/** Asserts one datom. For a reference attribute [value] may be the referenced eid, as in datoms. */
class Add(val eid: EID, val attribute: Attribute, val value: Any, val seed: Long) : Instruction {
  override fun apply(scope: ChangeScope) {
    val tx = scope.tx
    val v = if (value is Int && Schema.flags(attribute).ref) tx.db.handleOf(value) ?: error("No entity $value") else value
    tx.set(eid, attribute, v)
  }
}

/** Retracts one datom if it holds [value] (an entity or its eid). */
class Remove(val eid: EID, val attribute: Attribute, val value: Any, val seed: Long) : Instruction {
  override fun apply(scope: ChangeScope) {
    val tx = scope.tx
    val old = tx.db[eid, attribute] ?: return
    if (old == value || datomValue(old) == value) tx.set(eid, attribute, null)
  }
}
