/*
 * Reads required intent extras and builds a controller from the repository's callback for a
 * project and segment, throwing whenever a value is absent.
 */
package util

import android.content.Intent
import app.model.Work
import com.quavifen.QuavifenController
import com.quavifen.QuavifenRepository

/** Reads the wait room's intent; a missing extra throws, which the wait room turns into a bypass. */
internal object IntentExtras {
    fun getStringExtra(intent: Intent, key: String): String =
        intent.getStringExtra(key) ?: throw IllegalArgumentException("Missing intent extra: $key")

    /**
     * A null or absent extra ends in IllegalArgumentException, while an extra of another type
     * makes type.cast throw ClassCastException instead.
     */
    @Suppress("DEPRECATION")
    fun <T> getExtra(intent: Intent, key: String, type: Class<T>): T =
        type.cast(intent.extras?.get(key)) ?: throw IllegalArgumentException("Missing intent extra: $key")

    /**
     * The callback must already be registered under this exact Work pair.
     */
    fun createController(projectKey: String, segmentKey: String) = QuavifenController(
        projectKey, segmentKey,
        QuavifenRepository.callbacks[Work(projectKey, segmentKey)]
            ?: throw IllegalStateException("No callback for $projectKey/$segmentKey")
    )
}
