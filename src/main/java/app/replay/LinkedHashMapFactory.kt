/*
 * Each call returns a new, empty, insertion-ordered map from Int to Int.
 */
package app.replay

internal object LinkedHashMapFactory : () -> LinkedHashMap<Int, Int> {

    override fun invoke(): LinkedHashMap<Int, Int> = LinkedHashMap()
}
