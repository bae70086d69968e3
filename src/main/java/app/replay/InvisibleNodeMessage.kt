/*
 * Log text supplier naming the skipped view through its toString.
 */
package app.replay

internal class InvisibleNodeMessage(private val node: ViewNode) : () -> String {
    override fun invoke(): String = "Skipping invisible view ${node.view}"
}
