/*
 * A process-wide collector, guarded by the object's lock. Errors are counted per "where: name" key
 * and capture times are appended in order. toJsonAndClear serializes both and then empties them,
 * so each report covers only what came after the previous one.
 */
package com.amplitude.android.sessionreplay

import com.google.gson.Gson

/** Error counts and capture times since the last upload, sent along with it. */
object Diagnostics {
    private val errors = LinkedHashMap<String, Int>()
    private val captureMs = ArrayList<Long>()

    fun trackError(throwable: Throwable, where: String) = trackError(throwable.javaClass.simpleName, where)

    @Synchronized
    fun trackError(error: String, where: String) {
        // For example, two IOExceptions tracked at "upload" give the key "upload: IOException"
        // with the count 2.
        val key = "$where: $error"
        errors[key] = (errors[key] ?: 0) + 1
    }

    @Synchronized
    fun trackCaptureMs(ms: Long) {
        captureMs.add(ms)
    }

    @Synchronized
    fun toJsonAndClear(gson: Gson): String {
        val json = gson.toJson(mapOf("errors" to errors, "captureMs" to captureMs))
        errors.clear()
        captureMs.clear()
        return json
    }
}
