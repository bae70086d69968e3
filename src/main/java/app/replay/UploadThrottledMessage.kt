/*
 * Returns the fixed log text reporting that an upload was throttled.
 */
package app.replay

object UploadThrottledMessage : Function0<Any?> {
    override fun invoke(): Any? {
        return "Upload throttled"
    }
}
