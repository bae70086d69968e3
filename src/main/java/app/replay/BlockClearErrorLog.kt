/*
 * Lazy log message that reports a throwable raised while clearing a block.
 */
package app.replay

class BlockClearErrorLog(val throwable: Throwable) : () -> Any? {
    override fun invoke(): String {
        return "Error clearing block: $throwable"
    }
}
