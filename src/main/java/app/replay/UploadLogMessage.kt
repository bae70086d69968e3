/*
 * Lazy log message that states how many events are being uploaded.
 */
package app.replay

class UploadLogMessage(val events: ArrayList<*>) : () -> Any? {
    override fun invoke(): String {
        return "Uploading ${events.size} rrweb events."
    }
}
