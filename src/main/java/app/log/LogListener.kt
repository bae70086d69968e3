/*
 * Declares three log levels, and a default that writes them to Android's Log.
 */
package app.log

import android.util.Log

/** Where AppLog writes its lines. */
interface LogListener {
    fun debug(tag: String?, msg: String?)
    fun info(tag: String?, msg: String?)
    fun error(tag: String?, msg: String?)
}

/** Writes AppLog's lines to Android's log. */
class DefaultLogListener : LogListener {
    /**
     * A null message is written as an empty string; a null tag is passed through unchanged.
     */
    override fun debug(tag: String?, msg: String?) { Log.d(tag, msg ?: "") }
    override fun info(tag: String?, msg: String?) { Log.i(tag, msg ?: "") }
    override fun error(tag: String?, msg: String?) { Log.e(tag, msg ?: "") }
}
