// Stand-in for the platform's text operations (andel.operation): holds only what src/main calls.
package andel.operation

import kotlinx.serialization.Serializable

/** One part of an [Operation]. Deletes carry the text they remove, so an operation inverts without its document. */
@Serializable
sealed class Op {
  @Serializable data class Retain(val len: Int) : Op()
  @Serializable data class Insert(val text: String) : Op()
  @Serializable data class Delete(val text: String) : Op()
}

/**
 * An edit of a whole text: its retains and deletes walk the old text in order, its retains and inserts
 * make the new one. Text past the last part is kept, so the empty operation is the identity on any text.
 */
@Serializable
data class Operation(val ops: List<Op>) {
  override fun toString(): String = ops.joinToString(", ", "Operation[", "]") {
    when (it) { is Op.Retain -> "R${it.len}"; is Op.Insert -> "I'${it.text}'"; is Op.Delete -> "D'${it.text}'" }
  }

  companion object {
    /** Keeps the common prefix and suffix, replaces the middle. */
    fun deduceOperation(from: String, to: String): Operation =
      Operation(listOf(Op.Delete(from), Op.Insert(to))).normalizeHard()
  }
}

fun Operation.invert(): Operation = Operation(ops.map {
  when (it) { is Op.Retain -> it; is Op.Insert -> Op.Delete(it.text); is Op.Delete -> Op.Insert(it.text) }
})

fun Operation.isIdentity(): Boolean = ops.all { it is Op.Retain || it.size == 0 }

/** Sequential composition: the result does what the operations do one after another. */
fun compose(ops: List<Operation>): Operation = ops.fold(Operation(emptyList())) { a, b -> compose(a, b) }

/**
 * Drops empty parts, merges neighbours, and within each run of deletes and inserts keeps the text they
 * share at both ends (so an edit followed by its inverse becomes retains only).
 */
fun Operation.normalizeHard(): Operation {
  val out = OpBuilder()
  val del = StringBuilder()
  val ins = StringBuilder()
  fun flush() {
    val d = del.toString()
    val i = ins.toString()
    val p = d.commonPrefixWith(i).length
    val s = d.substring(p).commonSuffixWith(i.substring(p)).length
    out.add(Op.Retain(p)); out.add(Op.Delete(d.substring(p, d.length - s))); out.add(Op.Insert(i.substring(p, i.length - s))); out.add(Op.Retain(s))
    del.clear(); ins.clear()
  }
  for (op in ops) when (op) {
    is Op.Retain -> { flush(); out.add(op) }
    is Op.Delete -> del.append(op.text)
    is Op.Insert -> ins.append(op.text)
  }
  flush()
  return out.build()
}

/** Applies the operation to [text]; fails if a delete does not match the text it removes. */
internal fun Operation.applyTo(text: String): String {
  val sb = StringBuilder()
  var i = 0
  for (op in ops) when (op) {
    is Op.Retain -> { sb.append(text, i, i + op.len); i += op.len }
    is Op.Insert -> sb.append(op.text)
    is Op.Delete -> {
      require(text.regionMatches(i, op.text, 0, op.text.length)) { "$this does not apply: '${op.text}' is not at $i" }
      i += op.text.length
    }
  }
  return sb.append(text, i, text.length).toString()
}

/** [a] then [b]. */
internal fun compose(a: Operation, b: Operation): Operation {
  val x = Cursor(a)
  val y = Cursor(b)
  val out = OpBuilder()
  while (!(x.done && y.done)) when {
    x.cur is Op.Delete -> out.add(x.take(x.len))
    y.cur is Op.Insert -> out.add(y.take(y.len))
    else -> {
      val n = minOf(x.len, y.len)
      val p = x.take(n)
      val q = y.take(n)
      if (q is Op.Retain) out.add(p) else if (p is Op.Retain) out.add(q) // an insert deleted again cancels
    }
  }
  return out.build()
}

/**
 * Inclusion transformation: [a] rewritten to apply after [over], both made on the same text.
 * On equal positions the insert of [over] comes first.
 */
internal fun transform(a: Operation, over: Operation): Operation {
  val x = Cursor(a)
  val y = Cursor(over)
  val out = OpBuilder()
  while (!(x.done && y.done)) when {
    y.cur is Op.Insert -> out.add(Op.Retain(y.take(y.len).size))
    x.cur is Op.Insert -> out.add(x.take(x.len))
    else -> {
      val n = minOf(x.len, y.len)
      val p = x.take(n)
      if (y.take(n) is Op.Retain) out.add(p) // text [over] deleted is gone for [a] too
    }
  }
  return out.build()
}

private val Op.size: Int get() = when (this) { is Op.Retain -> len; is Op.Insert -> text.length; is Op.Delete -> text.length }

/** Walks the parts of an operation piece by piece; past the end it reads as an endless retain. */
private class Cursor(op: Operation) {
  private val parts = op.ops.filter { it.size > 0 }.iterator()
  var cur: Op? = null
  private var off = 0

  init { next() }

  private fun next() { cur = if (parts.hasNext()) parts.next() else null; off = 0 }
  val done get() = cur == null
  val len get() = cur?.let { it.size - off } ?: Int.MAX_VALUE

  fun take(n: Int): Op {
    val piece = when (val c = cur) {
      null -> return Op.Retain(n)
      is Op.Retain -> Op.Retain(n)
      is Op.Insert -> Op.Insert(c.text.substring(off, off + n))
      is Op.Delete -> Op.Delete(c.text.substring(off, off + n))
    }
    off += n
    if (off == cur!!.size) next()
    return piece
  }
}

/** Collects parts, dropping empty ones and merging neighbours of the same kind. */
private class OpBuilder {
  private val ops = ArrayList<Op>()
  fun add(op: Op) {
    if (op.size == 0) return
    val merged = when (val last = ops.lastOrNull()) {
      is Op.Retain -> (op as? Op.Retain)?.let { Op.Retain(last.len + it.len) }
      is Op.Insert -> (op as? Op.Insert)?.let { Op.Insert(last.text + it.text) }
      is Op.Delete -> (op as? Op.Delete)?.let { Op.Delete(last.text + it.text) }
      null -> null
    }
    if (merged != null) ops[ops.lastIndex] = merged else ops += op
  }
  fun build() = Operation(ops.toList())
}
