// Stand-in for the platform's runtime of generated entity code (com.jetbrains.rhizomedb.impl): holds only what src/main calls.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Flags
import com.jetbrains.rhizomedb.Schema
import com.jetbrains.rhizomedb.boundDb
import com.jetbrains.rhizomedb.handleOf
import com.jetbrains.rhizomedb.read
import com.jetbrains.rhizomedb.write
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** Base of the generated entity classes: a handle on [eid], equal to any handle of the same eid. */
abstract class BaseEntity(override val eid: Int, val entityClass: KClass<out Entity>, initialized: Boolean) : Entity {
  override fun equals(other: Any?): Boolean = other is Entity && other.eid == eid
  override fun hashCode(): Int = eid
  override fun toString(): String = "${entityClass.simpleName}#$eid"
}

fun interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

/** Implemented by `object XGeneratedRegistrar`; the store runs it once, the first time it makes an X. */
interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder internal constructor()

/**
 * Attribute flags of a registrar, in the registrars' positional order. As the registrars' comments and
 * annotations show, position 5 (isCardinalityOne) marks @CascadeDelete and 6 (isCascadingRemoveEE) @CascadeDeleteBy.
 */
class RTSchemaConstructor(
  isComponent: Boolean, val isRef: Boolean, isIndexed: Boolean, isUnique: Boolean,
  val isCardinalityOne: Boolean, val isCascadingRemoveEE: Boolean, isCascadingRemoveEV: Boolean, hasDefaultValue: Boolean,
)

/** Supertypes need no record: type membership is a subtype test on the entity's class. */
fun RTsuperclass(b: SchemaBuilder, c: KClass<*>) = Unit

@JvmName("RTsuperclassExt")
fun SchemaBuilder.RTsuperclass(c: KClass<*>) = RTsuperclass(this, c)

/** Find-or-create: the id of the property's attribute. */
fun RTfindAttribute(b: SchemaBuilder, p: KProperty1<*, *>): Int? = Schema.id(Schema.attributeOf(p))

@JvmName("RTfindAttributeExt")
fun SchemaBuilder.RTfindAttribute(p: KProperty1<*, *>): Int? = RTfindAttribute(this, p)

fun RTaddPropertyToAttribute(b: SchemaBuilder, attr: Int, p: KProperty1<*, *>) = Schema.alias(p, Schema.attribute(attr))

@JvmName("RTaddPropertyToAttributeExt")
fun SchemaBuilder.RTaddPropertyToAttribute(attr: Int, p: KProperty1<*, *>) = RTaddPropertyToAttribute(this, attr, p)

fun <E, V> RTdeclareAttribute(b: SchemaBuilder, p: KProperty1<E, V>, ident: String, s: RTSchemaConstructor) {
  val a = Attribute(ident)
  Schema.declare(a, Flags(s.isRef, s.isCardinalityOne, s.isCascadingRemoveEE))
  Schema.alias(p, a)
}

@JvmName("RTdeclareAttributeExt")
fun <E, V> SchemaBuilder.RTdeclareAttribute(p: KProperty1<E, V>, ident: String, s: RTSchemaConstructor) =
  RTdeclareAttribute(this, p, ident, s)

/** The value in the bound db; null if unset. */
@Suppress("UNCHECKED_CAST")
fun <T> RTget(e: Entity, attr: Long): T = read(e.eid, Schema.attribute(attr.toInt())) as T

@JvmName("RTgetExt")
fun <T> Entity.RTget(attr: Long): T = RTget(this, attr)

fun RTset(e: Entity, attr: Long, v: Any?) = write(e.eid, Schema.attribute(attr.toInt()), v)

@JvmName("RTsetExt")
fun Entity.RTset(attr: Long, v: Any?) = RTset(this, attr, v)

fun entity(eid: EID): Entity? = boundDb().handleOf(eid)

fun generateSeed(): Long = kotlin.random.Random.nextLong()
