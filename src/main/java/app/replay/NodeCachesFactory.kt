/*
 * Builds NodeCaches from the mapper's logger, its viewCache, and the current value of its
 * nodeCache.
 */
package app.replay

internal class NodeCachesFactory(private val hierarchy: ViewHierarchyMapper) : () -> NodeCaches {
    override fun invoke(): NodeCaches = NodeCaches(hierarchy.logger, hierarchy.viewCache, hierarchy.nodeCache.value)
}
