/*
 * Function-object form of the NodeCache constructor, usable wherever a () -> NodeCache is
 * expected.
 */
package app.replay

/**
 * Builds a new NodeCache on every call; nothing is shared between calls.
 */
internal object NodeCacheFactory : Function0<NodeCache> {
  override fun invoke(): NodeCache {
    return NodeCache()
  }
}
