/*
 * Process-wide state: Quavifen writes config and callbacks, and work changes only through setKeys.
 */
package com.quavifen

import app.model.Config
import app.model.Work
import com.nf4.QuavifenCallback

/** The configuration, the callers' callbacks and the keys of the queue in hand. */
internal object QuavifenRepository {
    /**
     * Reading this before Quavifen.initialize throws.
     */
    lateinit var config: Config
    val callbacks = HashMap<Work, QuavifenCallback>()
    var work: Work? = null
        private set

    fun setKeys(projectKey: String, segmentKey: String) {
        work = Work(projectKey, segmentKey)
    }
}
