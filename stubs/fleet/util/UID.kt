// Stand-in for the platform's utilities (fleet.util): holds only what src/main calls.
package fleet.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.UUID

/** A unique id; equal by [id], written in JSON as a plain string. */
@Serializable(with = UID.Serializer::class)
class UID(val id: String) {
  override fun equals(other: Any?): Boolean = other is UID && other.id == id
  override fun hashCode(): Int = id.hashCode()
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }

  object Serializer : KSerializer<UID> {
    override val descriptor = PrimitiveSerialDescriptor("fleet.util.UID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UID) = encoder.encodeString(value.id)
    override fun deserialize(decoder: Decoder): UID = UID(decoder.decodeString())
  }
}
