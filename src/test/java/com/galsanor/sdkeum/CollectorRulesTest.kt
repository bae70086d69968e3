/*
 * Checks the rule that picks a log category, and how the device collector decides the device's
 * type and name, by changing Robolectric's telephony, features, screen qualifier and global
 * settings between reads.
 */
package com.galsanor.sdkeum

import analytics.LogCategory
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import device.DeviceInfoCollector
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CollectorRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A new collector is made on each call, so each result is read after the latest shadow change.
     */
    private fun device() = DeviceInfoCollector(context).getDeviceInfo()

    @Test
    fun categoryIsTheFirstMatchIgnoringCase() {
        // SessionViewTracker gets session even though it also contains view, so the first matching
        // category wins, and CrashHandler matches none and gets unknown.
        assertEquals("session", LogCategory.categorize("SessionViewTracker"))
        assertEquals("view", LogCategory.categorize("viewtracker"))
        assertEquals("error", LogCategory.categorize("error"))
        assertEquals("unknown", LogCategory.categorize("CrashHandler"))
    }

    @Test
    fun deviceTypeFollowsFeaturesScreenAndTelephony() {
        // The default phone type gives MOBILE, no phone gives OTHER, and then the leanback feature
        // gives TV.
        assertEquals("MOBILE", device().type)
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE)
        assertEquals("OTHER", device().type)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals("TV", device().type)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun wideScreenIsATablet() {
        assertEquals("TABLET", device().type)
    }

    @Test
    fun deviceNameFallsBackToBrandAndModel() {
        assertEquals("${Build.BRAND} ${Build.MODEL}", device().name)
        Settings.Global.putString(context.contentResolver, "device_name", "Kitchen tablet")
        assertEquals("Kitchen tablet", device().name)
    }
}
