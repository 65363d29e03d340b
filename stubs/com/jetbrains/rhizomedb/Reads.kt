// Stand-in for the platform's entity reads (com.jetbrains.rhizomedb): holds only what src/main calls.
package com.jetbrains.rhizomedb

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

// Every read goes to the bound db (change in progress, asOf, query), else to the latest snapshot.
// Lookups scan: uniqueness and indexes are not kept.

/** Entities of [c] (any type if null) whose [a] equals [v]; null matches an unset attribute. */
@Suppress("UNCHECKED_CAST")
internal fun <E> find(c: Class<*>?, a: Attribute, v: Any?): Set<E> {
  val db = boundDb()
  return db.entities().filter { (e, m) -> m[a] == v && (c == null || c.isAssignableFrom(db.typeOf(e)!!)) }
    .mapTo(LinkedHashSet()) { (e, _) -> db.handleOf(e) as E }
}

private fun owner(p: KProperty1<*, *>): Class<*> =
  ((p as kotlin.jvm.internal.CallableReference).owner as kotlin.jvm.internal.ClassBasedDeclarationContainer).jClass

fun <E : Entity, V> lookup(p: KProperty1<E, V>, v: V): Set<E> = find(owner(p), Schema.attributeOf(p), v)

fun <E : Entity, V> lookupOne(p: KProperty1<E, V>, v: V): E? = lookup(p, v).firstOrNull()

fun <E : Entity, V> lookupOne(c: KClass<E>, p: KProperty1<E, V>, v: V): E? = find<E>(c.java, Schema.attributeOf(p), v).firstOrNull()

/** Live entities whose class is [c] or a subtype of it. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity> byEntityType(c: KClass<E>): Set<E> {
  Schema.meet(c.java)
  val db = boundDb()
  return db.entities().filter { (e, _) -> c.java.isAssignableFrom(db.typeOf(e)!!) }.mapTo(LinkedHashSet()) { (e, _) -> db.handleOf(e) as E }
}

fun <E : Entity> singletonOrNull(c: KClass<E>): E? =
  byEntityType(c).also { check(it.size <= 1) { "More than one ${c.simpleName}: $it" } }.firstOrNull()

fun <E : Entity, V> entity(a: EntityAttribute<E, V>, v: V): E? = find<E>(null, a.attr, v).firstOrNull()

@JvmName("entityInfix")
infix fun <E : Entity, V> EntityAttribute<E, V>.entity(v: V): E? = entity(this, v)

fun Entity.exists(): Boolean = boundDb().attrs(eid) != null

@Suppress("UNCHECKED_CAST")
operator fun <E : Entity, V> E.get(a: EntityAttribute<E, V>): V = read(eid, a.attr) as V

operator fun <E : Entity, V> E.set(a: EntityAttribute<E, V>, v: V) = write(eid, a.attr, v)

fun <E : Entity, V> E.getOptional(a: EntityAttribute<E, V>): V? = get(a)

/** The value creation writes under [Entity.type] for entities made as [c]. */
fun entityType(c: KClass<out Entity>): Any = c.java

fun <E, V> KProperty1<E, V>.attribute(): Attribute = Schema.attributeOf(this)
