/*
 * Installs a process-wide uncaught exception handler the first time this object is touched, and
 * chains to whatever handler was set before. An uncaught throwable becomes an ErrorInfo that is
 * logged, counted and handed to Sender, then passed on to the earlier handler.
 */
package tracking

import analytics.DataSource
import analytics.LogCategory
import analytics.LogLevel
import util.IdGenerator
import util.Logger
import com.galsanor.sdkeum.send.Sender
import device.EventTracker
import app.error.ErrorInfo

object CrashHandler {

    init {
        installHandler()
    }

    private fun installHandler() {
        // Read before it is replaced, so the wrapper can still delegate to it.
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, exception: Throwable ->
            handleUncaught(defaultExceptionHandler, thread, exception)
        }
    }

    private fun handleUncaught(
        defaultHandler: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        exception: Throwable
    ) {
        val errorInfo = ErrorInfo(
            id = IdGenerator.generate(),
            type = exception.javaClass.simpleName,
            source = DataSource.SOURCE.getSource(),
            message = exception.message ?: "Unknown source exception occurred",
            stack = exception.stackTrace.joinToString(separator = "\n"),
            errorResource = null
        )

        report(errorInfo)

        // Runs after reporting, so the report is made before any default crash handling; with no
        // earlier handler, nothing more happens.
        defaultHandler?.uncaughtException(thread, exception)
    }

    private fun report(errorInfo: ErrorInfo) {
        Logger.log("[ERR] Source Error. $errorInfo", LogLevel.ERROR)
        EventTracker(LogCategory.ERROR.type).track()
        Sender.collectError(errorInfo)
    }
}
