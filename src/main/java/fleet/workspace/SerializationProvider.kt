/*
 * Wraps one fixed Serialization instance as a function that always returns it.
 */
package fleet.workspace

import fleet.rpc.core.Serialization

private class SerializationProvider(private val serialization: Serialization) : () -> Serialization {
  override fun invoke(): Serialization {
    return serialization
  }
}
