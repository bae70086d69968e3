/*
 * Mutable response holder. statusCode stays 0 and body stays null until set, and bytesSent starts
 * at 0.
 */
package app.replay

class HttpResponse(var statusCode: Int = 0, var body: String? = null) {
    var bytesSent: Int = 0
}
