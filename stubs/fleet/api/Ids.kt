// Stand-in for the platform's API ids (fleet.api): holds only what src/main calls.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a one-string id as a plain JSON string, so it can be a map key. (The ids are classes, not value
 * classes, because entities hold them.)
 */
internal open class StringIdSerializer<T>(name: String, private val wrap: (String) -> T, private val unwrap: (T) -> String) : KSerializer<T> {
  override val descriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(unwrap(value))
  override fun deserialize(decoder: Decoder): T = wrap(decoder.decodeString())
}

@Serializable(with = HostId.S::class)
data class HostId(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<HostId>("HostId", ::HostId, HostId::value)
}

@Serializable(with = UserId.S::class)
data class UserId(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<UserId>("UserId", ::UserId, UserId::value)
}

@Serializable(with = ProjectRootId.S::class)
data class ProjectRootId(val value: String) {
  override fun toString() = value
  internal object S : StringIdSerializer<ProjectRootId>("ProjectRootId", ::ProjectRootId, ProjectRootId::value)
}

@Serializable
data class WorkspaceId(val uid: UID)
