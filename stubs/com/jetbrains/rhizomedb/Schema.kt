// Stand-in for the platform's schema and entity handles (com.jetbrains.rhizomedb): holds only what src/main calls.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KProperty

/** Per-attribute facts that change results: whether values are entity refs, and how deletes cascade. */
internal class Flags(val ref: Boolean, val cascadeDelete: Boolean, val cascadeDeleteBy: Boolean)

/**
 * Attribute ids (the registrars' Long ids), attribute flags, the attribute of a property or accessor,
 * and the handle of an eid: `${iface}GeneratedRegistrar`'s factory when one exists, else a Proxy.
 */
internal object Schema {
  private val ids = HashMap<Attribute, Int>()
  private val byId = ArrayList<Attribute>()
  private val flags = ConcurrentHashMap<Attribute, Flags>()
  private val accessors = ConcurrentHashMap<Pair<Class<*>, String>, Attribute>()
  private val makers = ConcurrentHashMap<Class<*>, (EID) -> Entity>()
  private val met = ConcurrentHashMap.newKeySet<Class<*>>()
  private val idents = ConcurrentHashMap<String, Class<*>>()

  /** Learns the [Ident] of an entity type the program uses, so [byIdent] finds the type. */
  fun meet(c: Class<*>) {
    if (met.add(c)) c.getAnnotation(Ident::class.java)?.let { idents[it.value] = c }
  }

  /** The entity type met under [ident], if any. */
  fun byIdent(ident: String): Class<*>? = idents[ident]

  @Synchronized fun id(a: Attribute): Int = ids.getOrPut(a) { byId += a; byId.size - 1 }
  @Synchronized fun attribute(id: Int): Attribute = byId[id]

  fun declare(a: Attribute, f: Flags) { flags[a] = f }
  fun flags(a: Attribute): Flags = flags.getOrPut(a) { flagsFromInterface(a) }

  /** Flags read from the declaring interface: a getter returning an entity, and the cascade annotations. */
  private fun flagsFromInterface(a: Attribute): Flags {
    val owner = runCatching { Class.forName(a.ident.substringBefore('/'), false, javaClass.classLoader) }.getOrNull()
      ?: return Flags(false, false, false)
    val prop = a.ident.substringAfter('/')
    val getter = if (prop.startsWith("is")) prop else "get" + prop.replaceFirstChar(Char::uppercaseChar)
    val ref = runCatching { Entity::class.java.isAssignableFrom(owner.getMethod(getter).returnType) }.getOrDefault(false)
    val ann = owner.declaredMethods.firstOrNull { it.name == "$getter\$annotations" }?.annotations.orEmpty()
    return Flags(ref, ann.any { it is CascadeDelete }, ann.any { it is CascadeDeleteBy })
  }

  fun alias(p: KProperty<*>, a: Attribute) { accessors[accessorKey(p)] = a }

  fun attributeOf(p: KProperty<*>): Attribute = accessors.getOrPut(accessorKey(p)) { attributeOf(accessorKey(p)) }

  private fun accessorKey(p: KProperty<*>): Pair<Class<*>, String> {
    val ref = p as CallableReference
    return (ref.owner as ClassBasedDeclarationContainer).jClass to ref.signature.substringBefore('(')
  }

  /** The attribute read by getter [key].second, named after the topmost interface declaring it. */
  private fun attributeOf(key: Pair<Class<*>, String>): Attribute {
    val (c, getter) = key
    val prop = if (getter.startsWith("get")) getter.removePrefix("get").replaceFirstChar(Char::lowercaseChar) else getter
    return Attribute("${topmost(c, getter).name}/$prop")
  }

  private fun topmost(c: Class<*>, m: String): Class<*> =
    (c.interfaces.toList() + listOfNotNull(c.superclass)).firstOrNull { s -> runCatching { s.getMethod(m) }.isSuccess }
      ?.let { topmost(it, m) } ?: c

  fun accessorAttribute(c: Class<*>, m: Method): Attribute {
    val getter = if (m.name.startsWith("set")) {
      val rest = m.name.removePrefix("set")
      "is$rest".takeIf { n -> runCatching { c.getMethod(n) }.isSuccess } ?: "get$rest"
    } else m.name
    return accessors.getOrPut(c to getter) { attributeOf(c to getter) }
  }

  fun handle(c: Class<*>, eid: EID): Entity = makers.getOrPut(c) { maker(c) }(eid)

  private fun maker(c: Class<*>): (EID) -> Entity {
    val registrar = runCatching { Class.forName(c.name + "GeneratedRegistrar", true, c.classLoader) }.getOrNull()
    if (registrar != null) {
      val factory: EntityFactory = with(registrar.getField("INSTANCE").get(null) as SchemaRegistrar) { SchemaBuilder().registerSchema() }
      return { factory.create(it, true) }
    }
    require(c.isInterface) { "No registrar and not an interface: ${c.name}" }
    return { eid -> Proxy.newProxyInstance(c.classLoader, arrayOf(c), ProxyEntity(c, eid)) as Entity }
  }
}

/** An interface entity: getX/isX read, setX write, default methods run, equality by eid. */
private class ProxyEntity(val c: Class<*>, val eid: EID) : InvocationHandler {
  override fun invoke(proxy: Any, m: Method, args: Array<out Any?>?): Any? = when {
    m.declaringClass == Any::class.java -> when (m.name) {
      "equals" -> (args!![0] as? Entity)?.eid == eid
      "hashCode" -> eid
      else -> "${c.simpleName}#$eid"
    }
    m.name == "getEid" && m.parameterCount == 0 -> eid
    m.isDefault -> InvocationHandler.invokeDefault(proxy, m, *(args ?: emptyArray()))
    m.parameterCount == 0 && (m.name.startsWith("get") || m.name.startsWith("is")) -> read(eid, Schema.accessorAttribute(c, m))
    m.parameterCount == 1 && m.name.startsWith("set") -> write(eid, Schema.accessorAttribute(c, m), args!![0])
    else -> throw UnsupportedOperationException("$m has no stored value on ${c.name}")
  }
}

internal fun read(eid: EID, a: Attribute): Any? = boundDb()[eid, a]

internal fun write(eid: EID, a: Attribute, v: Any?) = writeTx().set(eid, a, v)

/** The handle of [eid] in [db], or null if it does not exist there. */
internal fun DB.handleOf(eid: EID): Entity? = typeOf(eid)?.let { Schema.handle(it, eid) }
