/*
 * Adds a level check, by LogMode enum order, and a one-argument debug log to the analytics logger.
 */
package logging

import com.amplitude.common.Logger

/**
 * The session-replay library and NodeHitTester log through the analytics client's logger.
 */
typealias LogListener = Logger

fun LogListener.isEnabled(level: Logger.LogMode): Boolean = logMode <= level

fun LogListener.log(message: String) = debug(message)
