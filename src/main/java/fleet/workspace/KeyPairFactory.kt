/*
 * Exposes key-pair generation as a private function object; the internal wrapper invokes it.
 */
package fleet.workspace

import fleet.rpc.relay.jwt.KeyPair
import fleet.rpc.relay.jwt.generateKeyPair

private object KeyPairFactory : () -> KeyPair {
  override fun invoke(): KeyPair = generateKeyPair()
}

internal fun generateKeyPair(): KeyPair = KeyPairFactory()
