/*
 * Volatile, so a write on one thread is seen by others.
 */
package tracking

/**
 * Holds initialize's trackResource switch.
 */
object ResourceTracker {
    @Volatile
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
