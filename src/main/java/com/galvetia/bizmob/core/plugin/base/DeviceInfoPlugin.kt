/*
 * Gathers device, OS, app version, screen, locale, carrier, push and configuration details into
 * one JSON object and returns it through sendResult. handleCall stores the activity and the
 * optional callback from the request, then getInfo builds the result field by field. On API 30 and
 * later the reply is held until a task posted to the decor view measures whether a camera cutout
 * is in use; on older versions it is sent at once. An exception while building sends a failure
 * result carrying whatever fields were already put. A permission result for request code 132
 * re-runs getInfo when its first grant succeeds.
 */
package com.galvetia.bizmob.core.plugin.base

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.CryptoUtil
import com.galvetia.bizmob.core.util.PermissionHelper
import app.config.AppConfig
import json.*
import json.JsonException
import json.JsonObject
import app.log.AppLog
import path.AppPathProvider
import java.util.Locale
import java.util.StringTokenizer

/**
 * 디바이스 정보를 전달하는 플러그인
 */
class DeviceInfoPlugin : BMCPlugin() {

    /**
     * Holds the request's "param" object; it stays null when the request has none, and then
     * callback is not set here.
     */
    private var param: JsonObject? = null

    private lateinit var mActivity: Activity

    private var bmcRequiredPermission: PermissionHelper? = null

    override fun handleCall(request: JsonObject?) {
        try {
            // If there is no activity, the NullPointerException lands in the generic catch below,
            // so getInfo never runs and no result is sent.
            mActivity = activity!!
            // 파라메터 param 설정되어 있으면 파라미터에서 설정된 값 사용
            if (request!!.has("param")) {
                param = request.getJsonObject("param")
                callback = param!!.getString("callback")
            }
            getInfo()
        } catch (e: JsonException) {
            e.printStackTrace()
        } catch (e: Exception){
            e.printStackTrace()
        }

    }

    private fun getInfo() {
        // 전문데이터 생성
        val result = JsonObject()
        try {
            // Kept as a var because it may later be encrypted and prefixed before it is put in the
            // result.
            var deviceId = Settings.Secure.getString(mActivity.contentResolver, "android_id")
            val telephonyManager = mActivity
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            val networkOperatorName = telephonyManager.networkOperatorName
            val version = Build.VERSION.RELEASE
            // Keeps only major and minor: "13" splits to one part and becomes "13.0", while
            // "8.1.0" becomes "8.1".
            val verArray = version.split(".").toTypedArray()
            val os_version: String
            if (verArray.size == 1) {
                os_version = version + ".0"
            } else {
                os_version = verArray[0] + "." + verArray[1]
            }

            val appConfig = manager.getStorage()!!
            val contentMajorVersion = appConfig.contentsMajorVersion
            val contentMinorVersion = appConfig.contentsMinorVersion
            val config = mActivity.resources.configuration
            val windowManager = mActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager
                    .defaultDisplay
            val outSize = Point()
            display.getSize(outSize)
            val w: Int
            val h: Int
            // getSize reports the size for the current rotation, so in landscape the axes are
            // swapped back; a landscape 2400x1080 gives w=1080 and h=2400.
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                w = outSize.x
                h = outSize.y
            } else {
                w = outSize.y
                h = outSize.x
            }

            val displayMetrics = DisplayMetrics()
            mActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val pixelDens = displayMetrics.density.toString() + ""
            val densityDPI = displayMetrics.densityDpi.toString() + ""
            val displayWidth = w.toString() + ""
            val displayHeight = h.toString() + ""
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // These defaults give 1.0.0 if the package lookup fails; only NameNotFoundException is
            // caught inside.
            var m_appMajorVersion: Int = 1
            var m_appMinorVersion: Int = 0
            var m_appBuildVersion: Int = 0
            try {
                // 앱 버전 정보 분리
                val pm = mActivity.packageManager
                val packageInfo: PackageInfo
                packageInfo = pm.getPackageInfo(mActivity.packageName, 0)
                // "2.5.7" gives 2, 5 and 7; "2.5" gives 2 and 5 and takes the build number from
                // the version code. A non-numeric token throws from toInt, which reaches the outer
                // catch and sends a failure result.
                val st = StringTokenizer(packageInfo.versionName, ".")
                if (st.hasMoreTokens()) {
                    val token = st.nextToken().trim { it <= ' ' }
                    m_appMajorVersion = token.toInt()
                }
                if (st.hasMoreTokens()) {
                    var token = st.nextToken().trim { it <= ' ' }
                    m_appMinorVersion = token.toInt()
                }
                if (st.hasMoreTokens()) {
                    var token = st.nextToken().trim { it <= ' ' }
                    m_appBuildVersion = token.toInt()
                } else {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        // toInt keeps only the low 32 bits of the long version code.
                        m_appBuildVersion = packageInfo.longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        m_appBuildVersion = packageInfo.versionCode
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            // Encryption runs before the prefix is added, so "andbz_" itself is never encrypted; a
            // null ID throws here and ends in the failure path.
            if (BMCInit.encryptDeviceId) {
                deviceId = CryptoUtil.encrypt(deviceId!!)
            }

            if (BMCInit.useAndbzDeviceId) {
                deviceId = "andbz_" + deviceId
            }

            result.put("device_id", deviceId)
            AppLog.debug("DeviceInfoPlugin", "device_id = $deviceId")
            result.put("os_type", "Android")
            // Upper-casing yields "ANDROID", unlike the os_type value above.
            result.put("device_os_type", "Android".uppercase(Locale.getDefault()))
            result.put("os_version", os_version)
            result.put("device_os_version", Build.VERSION.RELEASE)
            result.put("mobile_number", "")
            result.put("content_major_version", contentMajorVersion)
            result.put("content_minor_version", contentMinorVersion)
            // App version parts are sent as strings, not numbers.
            result.put("app_major_version", m_appMajorVersion.toString() + "")
            result.put("app_minor_version", m_appMinorVersion.toString() + "")
            result.put("app_build_version", m_appBuildVersion.toString() + "")
            result.put("network_operater_name", networkOperatorName)
            result.put("screen_density", pixelDens)
            result.put("screen_density_dpi", densityDPI)
            result.put("screen_width", displayWidth)
            result.put("screen_height", displayHeight)
            result.put("manufacturer", manufacturer)
            result.put("model", model)
            val device_type = if (AppUtil.isLargeScreenDevice(mActivity)) "Tablet" else "Phone"
            result.put("device_type", device_type)

            result.put("app_key", appConfig.appKey)

            result.put("release_flag", AppPathProvider.isReleaseMode())

            result.put("language", Locale.getDefault().language)

            // 로케일정보 추가
            val currentLocale: String
            // An underscore locale turns into a dash form with an upper-cased region, so "ko_KR"
            // becomes "ko-KR"; "en" passes unchanged. Only the first two parts are used, so
            // anything after the region is dropped.
            currentLocale = if (Locale.getDefault().toString().contains("_")) {
                val loc = Locale.getDefault().toString().split("_").toTypedArray()
                loc[0] + "-" + loc[1].uppercase(Locale.getDefault())
            } else {
                Locale.getDefault().toString()
            }
            result.put("locale", currentLocale)

            // Statusbar 높이 구하는 로직
            var statusBarHeight = 0
            // Reads the framework status bar dimension; if the resource is not found the id is 0
            // and the height stays 0.
            val statusBarHeightId: Int = mActivity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarHeightId > 0) {
                statusBarHeight = mActivity.resources.getDimensionPixelSize(statusBarHeightId)
            }

            result.put("status_height", statusBarHeight)

            // push key
            val sharedPreference = mActivity.getSharedPreferences("pushPref",
                    Context.MODE_PRIVATE)
            // An empty string is sent when no registration id has been saved under this key.
            val push_id = sharedPreference.getString("registration_id", "")
            result.put("push_key", push_id)

            // 네트워크 사업자코드 추가
            val networkOpCode =
                telephonyManager.networkOperator ?: "00000"
            // The "00000" fallback applies only when networkOperator is null.
            result.put("carrier_code", networkOpCode)

            // push provider type 고유 필드 추가
            result.put("push_provider_type", "FCM")
            // web_log_level 추가
            val storage = BMCManager.getStorage()!!
            // Joins the four log-level values from storage with +.
            result.put("web_log_level", storage.webLogLevelLog + storage.webLogLevelDebug + storage.webLogLevelWarn + storage.webLogLevelError)

            result.put("app_config", AppConfig.APP_CONFIG_JSON.toString())

            // On API 30 and later the cutout flag comes from a callback posted to the decor view,
            // so the result is sent from there, once the flag is in it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The result is sent later from the posted callback, after getInfo has returned,
                // so an exception inside that callback is not caught by this try.
                postCutoutCheck { result.put("camera_cutout", it); sendResult(true, result, null) }
            } else {
                result.put("camera_cutout", false)
                sendResult(true, result, null)
            }
            // Returning here skips the failure send below once a success send has been started or
            // posted.
            return
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // The failure payload is the partly filled result, holding every field put before the
            // exception.
            sendResult(false, result, null)
        } catch (e: JsonException) {
            e.printStackTrace()
        }

    }

    override fun handlePermissionsResult(requestCode: Int, permissions: Array<String>,
                                         grantResults: IntArray) {
        if (requestCode == REQ_CODE_PERMISSION_REQUIRED) {
            // Only the first grant is checked; an empty array throws here.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getInfo()
            } else {
                bmcRequiredPermission!!.showDeniedDialog()
            }
        }

    }

    /**
     * decorView 가 그려진 뒤 카메라 cutout 사용 여부를 확인해 콜백으로 전달
     */
    fun postCutoutCheck(cutoutCallback: (Boolean) -> Unit) {
        val window = mActivity.window
        val decorView = window.decorView

        // Posting defers the check until the decor view has been laid out, so its height is
        // measured rather than zero.
        decorView.post { checkCutoutState(decorView, this, cutoutCallback) }
    }

    /**
     * 카메라 cutout 설정됐는지 여부를 콜백으로 전달
     * @param rootView
     * @param target
     * @param cutoutCallback
     */
    private fun checkCutoutState(
            rootView: View,
            target: DeviceInfoPlugin,
            cutoutCallback: (Boolean) -> Unit
    ) {
        // Height of the laid-out decor view, compared below with the full window bounds.
        val decorHeight = rootView.height

        val windowMetrics = target.mActivity.windowManager.currentWindowMetrics

        val bounds = windowMetrics.bounds
        val height = bounds.height()

        val windowInsets = windowMetrics.getWindowInsets()
        val statusBarInsets = windowInsets.getInsets(WindowInsets.Type.statusBars())
        val top = statusBarInsets.top

        // 전체 높이와 decorView 높이가 다르고 그 차이가 상태바 높이와 같은 경우에만 cutout 사용
        var isCutout = false
        // Example: window height 2400, decor height 2320 and a status bar inset of 80 give a
        // difference of 80, so cutout is true; equal heights or any other difference give false.
        if (height != decorHeight) {
            if (height - decorHeight == top) {
                isCutout = true
            }
        }
        cutoutCallback(isCutout)
    }

    companion object {

        /**
         * The permission list is kept beside the request code so both are shared by every
         * instance.
         */
        private var requiredPermissions = arrayOf(Manifest.permission.READ_PHONE_STATE)

        /**
         * Must match the code checked in handlePermissionsResult, or a granted permission will not
         * re-run getInfo.
         */
        private const val REQ_CODE_PERMISSION_REQUIRED = 132
    }
}
