/*
 * A ConnectException whose message and cause both come from the caller.
 */
package failures

import java.net.ConnectException

class ConnectFailure(
    message: String,
    override val cause: Throwable?
) : ConnectException(message)
