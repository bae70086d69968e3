package tracking

import analytics.DataSource
import analytics.LogLevel
import util.IdGenerator
import util.Logger
import com.galsanor.sdkeum.send.Sender
import device.EventTracker
import model.ErrorInfo

object CrashHandler {

    /**
     * The handler is installed the first time this object is accessed.
     */
    init {
        installHandler()
    }

    private fun installHandler() {
        // The previous handler is captured before replacing it, so it still runs after the report.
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
            errorId = IdGenerator.generate(),
            errorType = exception.javaClass.simpleName,
            errorSource = DataSource.SOURCE.getSource(),
            errorMessage = exception.message ?: "Unknown source exception occurred",
            stackTrace = exception.stackTrace.joinToString(separator = "\\n")
        )

        // Reporting happens before delegating, because the default handler may end the process.
        report(errorInfo)

        defaultHandler?.uncaughtException(thread, exception)
    }

    private fun report(errorInfo: ErrorInfo) {
        Logger.log("[ERR] Source Error. $errorInfo", LogLevel.ERROR)
        EventTracker(this::class.java.simpleName).track()
        Sender.collectError(errorInfo)
    }
}
