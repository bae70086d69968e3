package device

import android.os.Build
import telemetry.model.OsModel

/**
 * Handles collection and formatting of OS information.
 *
 * This class collects the OS name and version and structures them
 * as an [OsModel] object.
 *
 * Usage:
 * ```
 * val osCollector = OsInfoCollector()
 * val osInfo = osCollector.getOsInfo()
 * ```
 */
class OsInfoCollector {
    private fun getOsName(): String {
        return "Android"
    }

    private fun getOsVersion(): String {
        // RELEASE is the user-visible version string, not the numeric API level in
        // Build.VERSION.SDK_INT.
        return Build.VERSION.RELEASE
    }

    fun getOsInfo(): OsModel {
        return OsModel(this.getOsName(), this.getOsVersion())
    }
}
