// Stand-in for the Kakao SDK's common utility (the Kakao SDK is not served on Maven Central).
package com.kakao.sdk.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest

object Utility {
    /** The app's key hash as Kakao registers it: Base64 of the SHA-1 of its signing certificate. */
    @Suppress("DEPRECATION")
    fun getKeyHash(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val signature = info.signatures?.firstOrNull() ?: return ""
        val digest = MessageDigest.getInstance("SHA").digest(signature.toByteArray())
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }
}
