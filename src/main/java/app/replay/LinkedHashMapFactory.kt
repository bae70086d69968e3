package app.replay

internal object LinkedHashMapFactory : () -> LinkedHashMap<Any, Any> {

    /**
     * Returns a fresh insertion-ordered map on every call.
     */
    override fun invoke(): LinkedHashMap<Any, Any> = LinkedHashMap()
}
