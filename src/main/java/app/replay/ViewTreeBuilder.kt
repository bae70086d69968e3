/*
 * Turns one Android view into a snapshot node for replay and decides which of its children still
 * need visiting. buildNode skips invisible views and gives each view an id kept by its identity
 * hash. The view takes its mask from the parent unless it overrides it with its own tag. A WebView
 * becomes an iframe node measured in density-independent units, and any other view becomes a div
 * node in pixels. The node is attached to the parent. Its children are then skipped, handed to the
 * web view manager, or mapped and combined for a ViewGroup. Leaf views get a bitmap rendering from
 * the cache.
 */
package app.replay

import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children

internal class ViewTreeBuilder(private val logger: SessionReplayLogger, val viewCache: ViewMaskCache, private val webViewManager: WebViewManager, val nodeCache: NodeCache) {
    fun buildNode(hierarchyNode: ViewNode): Pair<SnapshotNode?, List<HierarchyNode>> {
        // Invisible views give an empty result and are never added to the parent node.
        if (!ViewUtils.isVisibleOnScreen(hierarchyNode.view)) {
            logger.logLazy(InvisibleNodeMessage(hierarchyNode))

            return EmptyResult.empty
        }

        val view = hierarchyNode.view
        val parent = hierarchyNode.parent
        // Holds the screen offset. It stays 0,0 for nested views, so their x and y are just left
        // and top within the parent.
        val parts = IntArray(2)
        val isWebView = view is WebView

        // Only views without a parent view take their offset on screen
        if (view.parent !is View) {
            view.getLocationOnScreen(parts)
        }

        val scale = view.context.resources.displayMetrics.density
        // The identity hash keys the id cache, so the same view object keeps its id across
        // snapshots while the cache holds it.
        val identityHash = System.identityHashCode(view)
        // Reuse the id given to this view before, or hand out a new one
        val id = (viewCache.nodeIds.value)[identityHash] ?: IdGenerator.next().also { NewViewIdHandler(view, this).invoke(it); (viewCache.nodeIds.value)[identityHash] = it }
        val node = if (isWebView) {
            val webView = view as WebView

            webView.javaClass.name to webView
        } else {
            view.javaClass.name to null
        }
        var mask = parent?.mask
        val ownTag = when {
            // A view carrying both tags counts as amp-mask.
            ViewUtils.hasTag(view, "amp-mask") -> "amp-mask"
            ViewUtils.hasTag(view, "amp-unmask") -> "amp-unmask"
            else -> null
        }

        // An inherited amp-mask cannot be overridden. Otherwise the view's own tag wins: a parent
        // with amp-unmask and a child with amp-mask gives amp-mask.
        if (mask != "amp-mask" && ownTag != null) {
            mask = ownTag
        }

        val snapshotNode = if (isWebView) {
            // Position and size are divided by density: a 300-pixel width at density 2.0 becomes
            // 150. Scroll is fixed at 0.
            SnapshotNode(id = id, className = node.first, inputType = null, isInputHidden = ViewUtils.hasTag(view, "amp-block"), type = "iframe", x = (node.second!!.left / scale).toInt(), y = (node.second!!.top / scale).toInt(), scrollX = 0, scrollY = 0, z = node.second!!.z, w = (node.second!!.width / scale).toInt(), h = (node.second!!.height / scale).toInt(), matrix = Matrix(node.second!!.matrix), mask = mask, density = scale)
        } else {
            // Non-web views keep raw pixel values and carry no density.
            SnapshotNode(id = id, className = node.first, inputType = null, isInputHidden = ViewUtils.hasTag(view, "amp-block"), type = "div", x = parts[0] + view.left, y = parts[1] + view.top, z = view.z, w = view.width, h = view.height, scrollX = view.scrollX, scrollY = view.scrollY, matrix = Matrix(view.matrix), mask = mask, clipChildren = if (view is ViewGroup) view.clipChildren else false, density = null)
        }

        // Attached before children are considered, so nodes whose children are skipped still
        // appear under the parent.
        parent?.addChild(snapshotNode)

        when {
            snapshotNode.shouldSkipChildren() -> {
                return snapshotNode to emptyList()
            }

            // Only unmasked WebViews go to the manager. Since WebView is a ViewGroup, other
            // WebViews fall through to the next case.
            isWebView && snapshotNode.mask == "amp-unmask" -> {
                webViewManager.trackWebView(view as WebView, snapshotNode.settings())

                return snapshotNode to emptyList()
            }

            view is ViewGroup -> {
                // A plain color background sets the node color directly. Any other background or
                // no background asks the cache for a bitmap rendering.
                val color = (view.background as? ColorDrawable)?.color

                if (color == null) {
                    snapshotNode.renderInfo().bitmapRendering = viewCache.resolveViewState(view, snapshotNode.settings(), snapshotNode.mask)
                } else {
                    snapshotNode.setBackgroundColor(color)
                }
                // Each child is mapped with this node as its parent, and NodeCombiner merges the
                // results into the return value.
                val children = view.children.map(ComposeViewMapper(snapshotNode, this)).toList()

                return NodeCombiner.combine(snapshotNode, children)
            }

            else -> {
                snapshotNode.renderInfo().bitmapRendering = viewCache.resolveViewState(view, snapshotNode.settings(), snapshotNode.mask)
                return snapshotNode to emptyList()
            }
        }
    }
}
