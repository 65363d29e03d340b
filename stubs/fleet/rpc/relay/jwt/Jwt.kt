// Stand-in for the platform's key handling (fleet.rpc.relay.jwt): holds only what src/main calls.
package fleet.rpc.relay.jwt

import kotlinx.serialization.Serializable
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64

/** An X.509-encoded public key, base64. */
@Serializable
data class PublicKey(val encoded: String)

/** A PKCS#8-encoded private key, base64. */
@Serializable
data class PrivateKey(val encoded: String)

data class KeyPair(val public: PublicKey, val private: PrivateKey)

fun generateKeyPair(): KeyPair {
  val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
  val base64 = Base64.getEncoder()
  return KeyPair(PublicKey(base64.encodeToString(pair.public.encoded)), PrivateKey(base64.encodeToString(pair.private.encoded)))
}

@JvmInline
value class Thumbprint(val value: String)

class Jwk(val thumbprint: Thumbprint?)

/** The thumbprint is base64url(SHA-256(encoded public key)). */
fun PublicKey.jwk(): Jwk {
  val digest = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(encoded))
  return Jwk(Thumbprint(Base64.getUrlEncoder().withoutPadding().encodeToString(digest)))
}
