// Stand-in for the platform's db snapshots and transactions (com.jetbrains.rhizomedb): holds only what src/main calls.
package com.jetbrains.rhizomedb

import fleet.kernel.Kernel
import fleet.kernel.defaultKernel
import fleet.util.UID
import io.lacuna.bifurcan.IntMap

/** One fact: entity [eid] has [value] under [attr]; [added] is false for a retraction. */
data class Datom(val eid: EID, val attr: Attribute, val value: Any?, val tx: Long, val added: Boolean)

/** An immutable snapshot: eid -> (attribute -> value), [tx] = number of the transaction that made it. */
class DB internal constructor(
  internal val eav: IntMap<Map<Attribute, Any>>,
  internal val tx: Long,
  internal val kernelId: UID,
) {
  internal fun attrs(e: EID): Map<Attribute, Any>? = eav.get(e.toLong(), null)
  internal operator fun get(e: EID, a: Attribute): Any? = attrs(e)?.get(a)
  internal fun typeOf(e: EID): Class<*>? = get(e, Entity.type.attr) as Class<*>?

  internal fun set(e: EID, a: Attribute, v: Any?): DB {
    val m = attrs(e).orEmpty()
    return DB(eav.put(e.toLong(), if (v == null) m - a else m + (a to v)), tx, kernelId)
  }

  internal fun remove(e: EID): DB = DB(eav.remove(e.toLong()), tx, kernelId)
  internal fun withTx(n: Long): DB = DB(eav, n, kernelId)

  internal fun entities(): Sequence<Pair<EID, Map<Attribute, Any>>> = eav.asSequence().map { it.key().toInt() to it.value() }

  /** Datoms as the platform shows them: a reference appears as the referenced eid. */
  internal fun datoms(e: EID? = null): Sequence<Datom> =
    (if (e == null) entities() else sequenceOf(e to attrs(e).orEmpty()))
      .flatMap { (e, m) -> m.asSequence().map { (a, v) -> Datom(e, a, datomValue(v), tx, true) } }

  /** Datoms whose value refers to entity [e]. */
  internal fun refsTo(e: EID): List<Datom> =
    entities().flatMap { (x, m) -> m.asSequence().filter { (it.value as? Entity)?.eid == e }.map { Datom(x, it.key, e, tx, true) } }.toList()

  override fun toString() = "DB(tx=$tx, entities=${eav.size()})"
}

/** One committed transaction. */
class Change(val dbBefore: DB, val dbAfter: DB, val novelty: List<Datom>, val meta: ChangeMeta)

/** Typed facts about a change, e.g. `meta[TransactionResultKey]`. */
class ChangeMeta(private val map: Map<Key<*>, Any>) {
  interface Key<T : Any>

  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(key: Key<T>): T? = map[key] as T?
}

/** The db a thread reads: a change in progress (writable while [open]) or a snapshot bound by asOf. */
internal class Tx(var db: DB, val kernel: Kernel?) {
  var open = kernel != null
  val novelty = ArrayList<Datom>()
  val instructions = ArrayList<Any>()

  fun set(e: EID, a: Attribute, v: Any?) {
    check(open) { "Entities can only be changed inside change {}" }
    check(a == Entity.type.attr || db.attrs(e) != null) { "Entity $e does not exist" }
    val old = db[e, a]
    if (old == v) return
    if (old != null) novelty += Datom(e, a, datomValue(old), db.tx + 1, false)
    if (v != null) novelty += Datom(e, a, datomValue(v), db.tx + 1, true)
    db = db.set(e, a, v)
  }

  /** Retracts [e], every reference to it, and cascades along the attributes' flags. */
  fun delete(e: EID) {
    check(open) { "Entities can only be changed inside change {}" }
    val attrs = db.attrs(e) ?: return
    attrs.forEach { (a, v) -> novelty += Datom(e, a, datomValue(v), db.tx + 1, false) }
    db = db.remove(e)
    for (ref in db.refsTo(e)) {
      if (db.attrs(ref.eid) == null) continue // already gone in this cascade
      set(ref.eid, ref.attr, null)
      if (Schema.flags(ref.attr).cascadeDeleteBy) delete(ref.eid)
    }
    attrs.forEach { (a, v) -> if (v is Entity && Schema.flags(a).cascadeDelete) delete(v.eid) }
  }

  inline fun <T> bind(f: () -> T): T {
    val prev = bound.get()
    bound.set(this)
    try {
      return f()
    } finally {
      bound.set(prev)
    }
  }
}

internal fun datomValue(v: Any): Any = (v as? Entity)?.eid ?: v

internal val bound = ThreadLocal<Tx?>()

/** The db of this thread's change or asOf, else the latest snapshot. */
internal fun boundDb(): DB = bound.get()?.db ?: defaultKernel().latest

internal fun writeTx(): Tx = bound.get()?.takeIf { it.open } ?: error("Entities can only be changed inside change {}")

fun <T> asOf(db: DB, f: () -> T): T = Tx(db, null).bind(f)

@JvmName("asOfReceiver")
fun <T> DB.asOf(f: () -> T): T = asOf(this, f)

/** Datoms of this snapshot matching the pattern; a null part matches anything. */
fun DB.q(e: EID?, a: Attribute?, v: Any?): Sequence<Datom> =
  datoms(e).filter { (a == null || it.attr == a) && (v == null || it.value == v) }

class DbContext<Q>(val impl: Q) {
  companion object {
    val threadBound: DbContext<DB> get() = DbContext(boundDb())
  }
}

sealed class IndexQuery {
  class RefsTo(val eid: EID) : IndexQuery()
}

fun DbContext<DB>.queryIndex(q: IndexQuery): Iterable<Datom> = when (q) {
  is IndexQuery.RefsTo -> impl.refsTo(q.eid)
}
