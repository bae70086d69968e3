/*
 * Copies most constructor values into read-only properties under other names. Background color,
 * image, resource name and handler stay mutable for later steps. Children given at construction
 * are linked through addChild, which sets each child's parent, and that is the only way parent
 * gets set.
 */
package app.replay

import android.graphics.Matrix

/**
 * One captured view or Compose layout node. Positions are relative to the parent node; the
 * rendering is turned into backgroundImage in postProcess, off the UI thread.
 */
internal class SnapshotNode(
    val id: Int,
    className: String?,
    type: String = "div",
    val inputType: Int? = null,
    isInputHidden: Boolean = false,
    x: Int = 0,
    y: Int = 0,
    scrollX: Int = 0,
    scrollY: Int = 0,
    z: Float = 0f,
    w: Int = 0,
    h: Int = 0,
    val matrix: Matrix? = null,
    val mask: String? = null,
    clipChildren: Boolean = false,
    density: Float? = null,
    val alpha: Float = 1f,
    children: List<SnapshotNode> = emptyList(),
) {
    val viewClass = className
    val tagName = type
    /**
     * isBlocked and isPlaceholder both copy isInputHidden, so they are always equal.
     */
    val isBlocked = isInputHidden
    val isPlaceholder = isInputHidden
    val left = x
    val top = y
    val offsetX = scrollX
    val offsetY = scrollY
    val zIndex = z
    val width = w
    val height = h
    val clipped = clipChildren
    /**
     * The clip size is the node's own width and height.
     */
    val clipWidth = w
    val clipHeight = h
    val zoom = density
    val nodeId get() = id
    val viewId get() = id
    var backgroundColor: Int? = null
    var backgroundImage: String? = null
    var resourceName: String? = null
    var handler: String? = null
    val extras = TransientProps()
    var parent: SnapshotNode? = null
        private set
    val children = ArrayList<SnapshotNode>()

    init {
        // Here children is the constructor parameter, which shadows the property inside init. Each
        // child is copied into the property list with its parent set.
        children.forEach(::addChild)
    }

    fun addChild(child: SnapshotNode) {
        child.parent = this
        children.add(child)
    }

    fun children(): List<SnapshotNode> = children
    fun parentId(): Int? = parent?.id
    /**
     * Finds this node among its parent's children and returns the next sibling's id. Gives null
     * for the last child or for a node with no parent.
     */
    fun nextId(): Int? = parent?.children?.let { siblings -> siblings.getOrNull(siblings.indexOf(this) + 1)?.id }
    fun nodeName(): String = viewClass.orEmpty()
    fun settings(): Int = id
    fun shouldSkipChildren(): Boolean = isBlocked
    fun transientProps(): TransientProps = extras
    fun renderInfo(): TransientProps = extras

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    /** What an incremental snapshot compares to find changed nodes. */
    fun attributes(): List<Any?> =
        listOf(left, top, width, height, zIndex, offsetX, offsetY, matrix, mask, isBlocked, backgroundColor, backgroundImage, viewClass)

    fun postProcess(viewCache: ViewMaskCache, logger: SessionReplayLogger) {
        // Only nodes with a bitmapRendering get an image. capture's result, possibly null,
        // replaces backgroundImage.
        extras.bitmapRendering?.let { backgroundImage = it.capture(viewCache, logger) }
    }
}
