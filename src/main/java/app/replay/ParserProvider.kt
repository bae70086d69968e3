package app.replay

/**
 * Builder factory; reading nodeCache.value forces that lazy on the first build.
 */
internal class ParserProvider(private val hierarchy: ViewHierarchyMapper) : () -> ViewTreeBuilder {
    override fun invoke(): ViewTreeBuilder {
        return ViewTreeBuilder(
            logger = hierarchy.logger,
            viewCache = hierarchy.viewCache,
            webViewManager = hierarchy.webViewManager,
            nodeCache = hierarchy.nodeCache.value
        )
    }
}
