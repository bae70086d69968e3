/*
 * Hashes a string's UTF-8 bytes with a lazily created digest into lowercase hex, returned with the
 * input.
 */
package app.replay

object ContentHasher {
    private val digest = lazy(Sha256DigestFactory)

    fun hash(imageData: String): HashedData {
        val hash =
            digest.value.digest(imageData.toByteArray())
                .joinToString(separator = "") { "%02x".format(it) }
        return HashedData(hash, imageData)
    }
}
