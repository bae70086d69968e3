package app.replay

internal object BitmapCacheFactory : () -> BitmapPool {
    override fun invoke(): BitmapPool {
        // a fifth of the maximum heap size
        val limit = (Runtime.getRuntime().maxMemory() / 5).toInt()
        return BitmapPool(limit)
    }
}
