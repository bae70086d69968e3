/*
 * Routes messages to the delegate by level. Each level function checks isEnabled and only then
 * runs the message lambda and sends its toString, so costly text is never built for a disabled
 * level. All the named overloads funnel into debug, info, warn or error.
 */
package app.replay

import com.amplitude.common.Logger.LogMode
import logging.LogListener
import logging.isEnabled

/**
 * Builds each message only when the delegate's log mode lets it through.
 */
class SessionReplayLogger(@JvmField var delegate: LogListener?) {
    /**
     * A null delegate counts as disabled for every level, so nothing is built or sent.
     */
    fun isEnabled(level: LogMode): Boolean = delegate?.isEnabled(level) ?: false

    fun debug(message: () -> Any?) {
        if (isEnabled(LogMode.DEBUG)) delegate?.debug(message().toString())
    }
    fun log(message: () -> Any?) = debug(message)
    fun log(message: String) = debug { message }
    fun logLazy(message: () -> Any?) = debug(message)
    fun logMessage(message: () -> Any?) = debug(message)
    fun verbose(message: () -> Any?) = debug(message)
    fun logDebug(message: String) = debug { message }

    fun info(message: () -> Any?) {
        if (isEnabled(LogMode.INFO)) delegate?.info(message().toString())
    }
    fun info(message: String) = info { message }
    fun logInfo(message: () -> Any?) = info(message)

    fun warn(message: () -> Any?) {
        if (isEnabled(LogMode.WARN)) delegate?.warn(message().toString())
    }
    fun logWarning(message: () -> Any?) = warn(message)

    fun error(message: () -> Any?) {
        if (isEnabled(LogMode.ERROR)) delegate?.error(message().toString())
    }
    fun error(message: String) = error { message }
    /**
     * The message and the stack trace are joined by a newline inside a lambda, so neither is built
     * unless ERROR is enabled.
     */
    fun error(throwable: Throwable, message: () -> Any?) = error { "${message()}\n${throwable.stackTraceToString()}" }
    fun logError(throwable: Throwable, message: () -> Any?) = error(throwable, message)
    fun logError(message: String) = error(message)
    fun logException(throwable: Throwable, message: () -> Any?) = error(throwable, message)
}
