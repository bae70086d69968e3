package app.replay

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig

internal class ViewMaskCache(var privacyConfig: PrivacyConfig, val logger: SessionReplayLogger) {
    val cache = androidx.collection.LruCache<Int, Any>(1000)
    val bitmapPool = lazy(BitmapCacheFactory)
    val viewTracker = PreDrawListenerRegistry()
    val nodeIds = lazy(LinkedHashMapFactory)

    fun resolveViewState(view: View, viewId: Int, tag: String?): ViewScreenshot {
        val ref = cache.get(viewId) as? ViewScreenshot
        val viewRegistered = viewTracker.register(view)
        if (ref != null) {
            // A null view type falls to else, so such cached entries are always
            // reused.
            val viewType = ref.viewType
            // Reuse the cached screenshot while it is still fresh for its view type
            val cacheValid = when (viewType) {
                // Fresh if the view is untracked, or within maxAgeMillis of capturedAtMillis, e.g. 400
                // ms elapsed against a 500 ms delay.
                ViewType.VIEW_GROUP -> !viewRegistered || System.currentTimeMillis() - ref.capturedAtMillis <= ref.maxAgeMillis
                ViewType.BASIC_VIEW -> !viewRegistered
                // These types stay fresh for 1000 ms after capturedAtMillis.
                ViewType.TEXTURE_VIEW, ViewType.SURFACE_VIEW -> System.currentTimeMillis() - ref.capturedAtMillis <= 1000L
                else -> true
            }
            if (cacheValid) return ref
        }

        val pool = bitmapPool.value
        // Explicit tags override the privacy mask level in both directions.
        val isMasked = when (tag) {
            "amp-mask" -> {
                true
            }
            "amp-unmask" -> {
                false
            }
            else -> {
                val maskLevel = privacyConfig.maskLevel
                // Each stricter level widens the masked set; a null level masks nothing.
                when (maskLevel) {
                    MaskLevel.CONSERVATIVE -> ViewSensitivity.isSensitive(view) ||
                         view is EditText ||
                         view is TextView
                    MaskLevel.MEDIUM -> ViewSensitivity.isSensitive(view) ||
                         view is EditText
                    MaskLevel.LIGHT -> ViewSensitivity.isSensitive(view)
                    null -> false
                }
            }
        }
        val screenshot = ViewScreenshot(view, logger, pool, isMasked, System.currentTimeMillis())
        cache.put(viewId, screenshot)
        return screenshot
    }
}
