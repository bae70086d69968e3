/*
 * Lazy log message telling that replay resumes after low memory ends.
 */
package app.replay

object LowMemoryResumeLog : () -> Any? {
    override fun invoke(): String {
        return "No longer in low memory state, resuming session replay"
    }
}
