/*
 * Checks that Suppression.addSuppressedException adds each exception to the cause's suppressed
 * list, in the order of the calls.
 */
package compat

import org.junit.Assert.assertEquals
import org.junit.Test

class SuppressionTest {
    @Test
    fun addsEachSuppressedExceptionToTheCauseInOrder() {
        val cause = IllegalStateException("cause")
        val first = RuntimeException("first")
        val second = RuntimeException("second")
        Suppression().run {
            addSuppressedException(cause, first)
            addSuppressedException(cause, second)
        }
        assertEquals(listOf(first, second), cause.suppressed.toList())
    }
}
