/*
 * Lazy log message with the status code and body of a failed response.
 */
package app.replay

class RemoteConfigErrorLog(val config: HttpResponse) : () -> Any? {
    override fun invoke(): String {
        return "Error fetching remote config: ${config.statusCode} ${config.body}"
    }
}
