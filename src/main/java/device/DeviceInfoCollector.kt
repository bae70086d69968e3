package device

import analytics.DeviceType
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale
import kotlin.text.contains
import telemetry.model.DeviceInfo

/**
 * Handles collection and formatting of device information.
 *
 * This class collects the device type, brand, model and device name and
 * structures them as a [DeviceInfo] object.
 *
 * Usage:
 * ```
 * val deviceCollector = DeviceInfoCollector(context)
 * val deviceInfo = deviceCollector.getDeviceInfo()
 * ```
 */
class DeviceInfoCollector(private val context: Context) {
    private fun getBrand(): String {
        return Build.BRAND
    }

    private fun getModel(): String {
        return Build.MODEL
    }

    private fun getDeviceName(): String {
        // Try to get device name from Settings with null safety
        var deviceName = Settings.Global.getString(context.contentResolver, "device_name")

        // If device name is null, generate one
        if (deviceName == null) {
            // Use brand + model as device name
            deviceName = "${Build.BRAND} ${Build.MODEL}"
        }

        return deviceName
    }

    private fun getDeviceType(): DeviceType {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val packageManager = context.packageManager
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

        // Locale.US keeps lowercasing independent of the device locale, so the ASCII substring
        // checks below match reliably.
        val model = Build.MODEL.lowercase(Locale.US)

        // Branch order decides ties: a device with telephony that also meets a tablet rule is
        // reported as TABLET, and leanback devices are always TV.
        return when {
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    packageManager.hasSystemFeature("com.google.android.tv") -> DeviceType.TV

            // Any one signal is enough: a model hint, a large or bigger screen layout, or a
            // smallest width of at least 600dp.
            model.contains("tablet") ||
                    model.contains("sm-t") ||
                    (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
                            ) >= Configuration.SCREENLAYOUT_SIZE_LARGE ||
                    context.resources.configuration.smallestScreenWidthDp >= 600 -> DeviceType.TABLET

            model.contains("phone") ||
                    telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_NONE -> DeviceType.MOBILE

            else -> {
                // Reached only without tablet signals or telephony; TELEVISION here catches TVs
                // that lack the leanback features.
                when (uiModeManager.currentModeType) {
                    Configuration.UI_MODE_TYPE_CAR -> DeviceType.CAR
                    Configuration.UI_MODE_TYPE_TELEVISION -> DeviceType.TV
                    Configuration.UI_MODE_TYPE_WATCH -> DeviceType.WATCH
                    Configuration.UI_MODE_TYPE_APPLIANCE -> DeviceType.APPLIANCE
                    Configuration.UI_MODE_TYPE_VR_HEADSET -> DeviceType.VR
                    Configuration.UI_MODE_TYPE_DESK -> DeviceType.DESKTOP
                    else -> DeviceType.OTHER
                }
            }
        }
    }

    fun getDeviceInfo(): DeviceInfo {
        // Get basic device info
        return DeviceInfo(
            this.getDeviceType().toString(),
            this.getBrand(),
            this.getModel(),
            getDeviceName()
        )
    }


}
