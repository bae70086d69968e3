/*
 * Each entry is a Kotlin lazy, so its lookup runs on the first read of value, and its result, null
 * included, is kept for all later reads. The default lazy mode synchronizes that first run across
 * threads, so concurrent first readers see one lookup.
 */
package app.replay

import androidx.compose.ui.Modifier
import java.lang.reflect.Field
import java.lang.reflect.Method

/** Compose internals looked up once by reflection; each is null when Compose is absent. */
internal object ComposeReflectionCache {
    val isComposeAvailable = lazy(ComposeViewProbe)
    /**
     * isEnabled adds no check of its own; it only mirrors isComposeAvailable.
     */
    val isEnabled = lazy { isComposeAvailable.value }
    val rootOwnerClass = lazy(AndroidComposeViewClassLoader)
    val rootMethod = lazy(RootViewFinder)
    val layoutNodeClass = lazy { classOrNull("androidx.compose.ui.node.LayoutNode") }
    val nodeCoordinatorClass = lazy { classOrNull("androidx.compose.ui.node.NodeCoordinator") }
    val composeCanvasClass = lazy(CanvasClassLookup)
    val layoutNodeChildrenField = lazy(ZSortedChildrenLookup)
    val layoutNodeChildrenMethod = lazy(ZSortedChildrenMethodLookup)
    val measurePolicyField = lazy(MeasurePolicyFieldLookup)
    val nodeChainClass = lazy(NodeChainClassLoader)
    val nodeChainHeadField = lazy { HeadFieldFinder() as Field? }
    val layoutNodeNodesField = lazy(NodesFieldAccessor)
    val nodeChainCurrentField = lazy(CurrentFieldLookup)
    /**
     * getDeclaredField finds only a field declared on Modifier.Node itself, and isAccessible lets
     * a non-public field be read. Any failure becomes null through runCatching.
     */
    val modifierChildField = lazy { runCatching { Modifier.Node::class.java.getDeclaredField("child").apply { isAccessible = true } }.getOrNull() }
    val modifierKindSetField = lazy { runCatching { KindSetFieldLookup() }.getOrNull() }
    val modifierCoordinatorMethod = lazy { runCatching { CoordinatorMethodLookup() }.getOrNull() }
    val backwardsCompatNodeClass = lazy(BackwardsCompatNodeClassLoader)
    val backwardsCompatElementField = lazy(ElementFieldLookup)
    val delegateField = lazy(DelegateFieldLookup)
    val drawLayerClass = lazy(OwnedLayerClassProvider)
    val ownedLayerDrawMethod = lazy(DrawLayerFinder)

    /**
     * Catching Throwable rather than only ClassNotFoundException also turns linkage errors during
     * class loading into null.
     */
    private fun classOrNull(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (_: Throwable) {
        null
    }
}
