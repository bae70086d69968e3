/*
 * Checks how delays grow, hit the cap, restart after reset and spread under jitter.
 */
package backoff

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExponentialBackoffTest {
    @Test
    fun delaysGrowByTheFactorUntilTheCapAndRestartAfterReset() {
        val backoff = ExponentialBackoff().setMs(100).setMax(1000)
        // 100 doubles on each call, and the fifth, 1600, is cut to the 1000 cap.
        assertEquals(listOf(100L, 200L, 400L, 800L, 1000L, 1000L), List(6) { backoff.nextDelay() })
        assertEquals(6, backoff.attempts)
        backoff.reset()
        assertEquals(100L, backoff.nextDelay())
    }

    @Test
    fun jitterStaysWithinItsShareOfTheDelayAndUnderTheCap() {
        val backoff = ExponentialBackoff().setMs(1000).setMax(1500).setJitter(0.5)
        // A reset after each call keeps every sample a first delay: 1000 with up to half added or
        // taken away, so 500 to 1500.
        val first = List(50) { backoff.nextDelay().also { backoff.reset() } }
        assertTrue(first.all { it in 500L..1500L })
        assertTrue(first.toSet().size > 1)
    }
}
