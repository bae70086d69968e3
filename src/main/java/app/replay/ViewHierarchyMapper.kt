/*
 * Walks a mixed tree of Android views and Compose layout nodes one queued node at a time. Each
 * node becomes a snapshot node and its children go to the back of the queue, so callers drain it
 * breadth-first. View nodes go to a lazily built tree builder. Compose nodes are handled inline:
 * ids stay stable per layout object, masks come from the parent, and per-root modifier data and
 * draw snapshots are cached. Those caches are rebuilt only when modifier hash codes or composition
 * data change.
 */
package app.replay

import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.platform.InspectableValue
import com.amplitude.android.sessionreplay.config.MaskLevel

internal class ViewHierarchyMapper(
    val logger: SessionReplayLogger,
    val viewCache: ViewMaskCache,
    val webViewManager: WebViewManager
) {

    val nodeCache = lazy(NodeCacheFactory)

    // created lazily and reused across calls
    private val parserProvider: Lazy<ViewTreeBuilder> = lazy(ParserProvider(this))

    /**
     * Built on first use from this mapper; it supplies the id map, the mask cache and the per-root
     * node cache used for Compose nodes.
     */
    private val hierarchyScanner = lazy(NodeCachesFactory(this))

    /**
     * Removes the head of the queue, adds its children to the tail and returns its snapshot, which
     * may be null; an empty queue makes removeFirst throw NoSuchElementException.
     */
    fun processNextNode(queue: ArrayDeque<HierarchyNode>): SnapshotNode? {
        val result: Pair<SnapshotNode?, List<HierarchyNode>> = when (val node = queue.removeFirst()) {
            is ViewNode -> parserProvider.value.buildNode(node)
            is LayoutNodeData -> {
                val scanner = hierarchyScanner.value
                val layoutInfo = node.layoutInfo
                // A layout that is detached, unplaced or has zero width or height skips all of
                // this and returns EmptyResult.empty.
                if (layoutInfo.isAttached && layoutInfo.isPlaced && layoutInfo.width > 0 && layoutInfo.height > 0) {
                    val nodeIds = scanner.viewCache.nodeIds.value
                    // Keyed by identity hash, so the same LayoutInfo object keeps its id across
                    // snapshots, while a new object draws the next generated id.
                    val id = nodeIds.getOrPut(System.identityHashCode(layoutInfo)) { IdGenerator.next() }
                    val parent = node.parent
                    val modifierInfo = layoutInfo.getModifierInfo()
                    val bounds = layoutInfo.coordinates.boundsInParent()
                    // The outermost modifier's bounds are used when modifiers exist; with none,
                    // the layout's own bounds stand in.
                    val modifierBounds = modifierInfo.firstOrNull()?.coordinates?.boundsInParent() ?: bounds
                    // Gives how far the layout sits inside its outermost modifier: a layout at
                    // (20,30) under a modifier at (16,24) gives (4,6). Each child's bounds are
                    // then translated by this amount.
                    val childOffset = bounds.topLeft - modifierBounds.topLeft
                    val nodeBounds = (if (modifierInfo.isNotEmpty()) modifierBounds else bounds).translate(node.offset)
                    // If the reflective field is missing or reading it throws, the chain is null,
                    // and no draw modifiers are collected below.
                    val nodeChain = try {
                        ComposeReflectionCache.layoutNodeNodesField.value?.get(layoutInfo)
                    } catch (e: Throwable) {
                        null
                    }
                    val modifierHashCodes = ArrayList<Int>()
                    var layoutId: String? = null
                    for (info in modifierInfo) {
                        val modifier = info.modifier
                        // If the value is not a String, layoutId stays null and className becomes
                        // unknown; if several modifiers match, the last one wins.
                        if (modifier.javaClass.simpleName == "LayoutIdElement") {
                            layoutId = (modifier as InspectableValue).valueOverride as? String
                        }
                        modifierHashCodes.add(modifier.hashCode())
                    }
                    // The mask tag is taken only from the parent, so a Compose node without a
                    // parent gets null.
                    val maskTag = if (parent?.mask == "amp-mask") {
                        "amp-mask"
                    } else if (parent != null) {
                        parent.mask
                    } else {
                        null
                    }
                    val isBlocked = maskTag == "amp-block"
                    val snapshotNode = SnapshotNode(
                        id = id,
                        className = layoutId ?: "unknown",
                        isInputHidden = isBlocked,
                        x = nodeBounds.left.toInt(),
                        y = nodeBounds.top.toInt(),
                        w = nodeBounds.width.toInt(),
                        h = nodeBounds.height.toInt(),
                        mask = maskTag,
                    )
                    parent?.addChild(snapshotNode)
                    // A blocked node returns no children, so nothing beneath it is captured.
                    if (snapshotNode.isBlocked) {
                        snapshotNode to emptyList()
                    } else {
                        val dataFactory = LayoutSnapshotFactory(modifierHashCodes, layoutInfo)
                        val modifierData = scanner.nodeCache.nodes
                            .getOrPut(node.rootId) { LinkedHashMap() }
                            .getOrPut(id) { dataFactory() }
                        // On a change, the cached entry is replaced but keeps the old children
                        // reference; the change also forces the draw snapshot to be rebuilt.
                        val modifiersChanged = modifierData.modifierHashCodes != modifierHashCodes
                        if (modifiersChanged) {
                            val updatedData = ComposeNodeData(modifierHashCodes, modifierData.childrenRef)
                            scanner.nodeCache.nodes.getOrPut(node.rootId) { LinkedHashMap() }[id] = updatedData
                        }
                        val headNode = if (nodeChain != null) {
                            try {
                                ComposeReflectionCache.nodeChainHeadField.value?.get(nodeChain) as? Modifier.Node
                            } catch (e: Throwable) {
                                null
                            }
                        } else {
                            null
                        }
                        // Follows the chain from its head through ModifierNodeExtractor until that
                        // returns null; a null head gives an empty list.
                        val modifierNodes = generateSequence(headNode, ModifierNodeExtractor).toList()
                        val modifierCoordinates = modifierInfo.map { it.coordinates }
                        val drawModifiers = ArrayList<Pair<DrawModifierNode, LayoutCoordinates>>()
                        // zip pairs nodes and modifier infos by position and stops at the shorter
                        // list; nodes without a draw form are skipped.
                        for ((modifierNode, coordinates) in modifierNodes.zip(modifierCoordinates)) {
                            val drawNode = with(NodeCaches) { modifierNode.toDrawNode() }
                            val drawPair = if (drawNode != null) drawNode to coordinates else null
                            if (drawPair != null) {
                                drawModifiers.add(drawPair)
                            }
                        }
                        if (drawModifiers.isNotEmpty()) {
                            val nodeExtras = snapshotNode.extras
                            val maskCache = scanner.viewCache
                            val nodeId = snapshotNode.id
                            val drawModifierData = DrawModifierData(drawModifiers, modifierBounds.topLeft)
                            val compositionData = CompositionData(
                                snapshotNode.nodeName(),
                                snapshotNode.width,
                                snapshotNode.height,
                                layoutInfo.density,
                                layoutInfo.layoutDirection
                            )
                            // The cached picture is reused unless its composition data (name,
                            // size, density, direction) differ or the modifiers changed; a missing
                            // mask level falls back to LIGHT.
                            var drawData = maskCache.cache.get(nodeId) as? PictureSnapshot
                            if (drawData == null || drawData.compositionData != compositionData || modifiersChanged) {
                                drawData = PictureSnapshot(
                                    compositionData,
                                    drawModifierData,
                                    maskCache.privacyConfig.maskLevel ?: MaskLevel.LIGHT,
                                    maskCache.logger
                                )
                                maskCache.cache.put(nodeId, drawData)
                            }
                            nodeExtras.bitmapRendering = drawData
                        }
                        // If the cached children reference is not a MutableVector, the node has no
                        // children. Each child gets this snapshot node as parent, the same root id
                        // and childOffset.
                        val children = (modifierData.childrenRef.get() as? MutableVector<*>)?.let { vector ->
                            Array(vector.size) { index ->
                                LayoutNodeData(vector[index] as LayoutInfo, snapshotNode, node.rootId, childOffset)
                            }.toList()
                        } ?: emptyList()
                        snapshotNode to children
                    }
                } else {
                    EmptyResult.empty
                }
            }
        }
        val (snapshot, children) = result
        queue.addAll(children)
        return snapshot
    }
}
