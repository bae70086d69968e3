/*
 * Returns a new SHA-256 MessageDigest on every call.
 */
package app.replay

import java.security.MessageDigest

internal object Sha256DigestFactory : Function0<MessageDigest> {
  override fun invoke(): MessageDigest {
    return MessageDigest.getInstance("SHA-256")
  }
}
