/*
 * A SocketTimeoutException that reports the cause passed to its constructor.
 */
package failures

import java.net.SocketTimeoutException

class TimeoutFailure(
    message: String,
    override val cause: Throwable?
) : SocketTimeoutException(message)
