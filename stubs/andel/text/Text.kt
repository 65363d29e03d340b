// Stand-in for the platform's text (andel.text): holds only what src/main calls.
package andel.text

import andel.operation.Operation
import andel.operation.applyTo

/** An immutable text, equal to another with the same characters. */
class Text private constructor(private val string: String) {
  fun charSequence(): CharSequence = string

  fun edit(op: Operation): Text = Text(op.applyTo(string))

  override fun equals(other: Any?) = other is Text && other.string == string
  override fun hashCode() = string.hashCode()
  override fun toString() = string

  companion object {
    fun makeText(s: String): Text = Text(s)
  }
}
