/*
 * Checks the build tags first and then each known su or superuser path in turn, stopping at the
 * first sign of root. It answers once with the boolean.
 */
package com.galvetia.bizmob.plugin.base

import android.os.Build
import app.log.AppLog
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonObject2
import java.io.File

/**
 * CHECK_ROOTED: whether this device is rooted. Answers {result: true} when it finds a sign of
 * root: a build signed with test keys, an su binary, or a superuser app.
 */
class RootingCheckPlugin : BMCPlugin() {
    private val TAG = "RootingCheckPlugin"

    override fun handleCall(request: JsonObject2?) {
        // TAGS may be null, and == true treats that as not signed with test keys.
        val rooted = Build.TAGS?.contains("test-keys") == true ||
            SU_PATHS.any { File(it).exists() }
        AppLog.debug(TAG, "rooted = $rooted")
        sendCallback(JsonObject2().putBoolean("result", rooted))
    }

    companion object {
        /**
         * Fixed locations of su binaries and superuser APKs; any path that exists counts as a sign
         * of root.
         */
        private val SU_PATHS = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/bin/failsafe/su",
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk"
        )
    }
}
