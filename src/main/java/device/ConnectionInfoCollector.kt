/*
 * Each call loads the app label afresh; loadLabel falls back to the package name when no label is
 * set.
 */
package device

import android.content.Context
import telemetry.model.NativeInfo

/**
 * Fills the native part of every event: the name of the app that hosts the SDK.
 */
class ConnectionInfoCollector(private val context: Context) {
    fun getConnectionInfo(): NativeInfo {
        return NativeInfo(context.applicationInfo.loadLabel(context.packageManager).toString())
    }
}
