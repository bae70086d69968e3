/*
 * Each call returns a new random version-4 UUID as its 36-character string.
 */
package util

import java.util.UUID

/**
 * Ids of sessions, views and errors: a random UUID each call.
 */
object IdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
