/*
 * Static helpers for the host app: building result and error JSON objects, classifying a large
 * non-foldable screen, trimming and logging the framework version, checking Wi-Fi for network
 * commands, parsing locale strings, and running JavaScript in a WebView. The JavaScript result is
 * either logged or handed to a callback. Logging goes through AppLog under the tag field.
 */
package com.galvetia.bizmob.core.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.util.DisplayMetrics
import android.webkit.ValueCallback
import android.webkit.WebView

import json.*
import json.JsonObject2
import app.log.AppLog

import java.util.Locale

/** BizMOB App 전역 유틸리티 객체. */
object AppUtil {

    /** 작업 결과(result / exception_msg)를 JsonObject2 로 만들어 반환. */
    @JvmStatic
    fun buildResult(result: Boolean, data: JsonObject2, exceptionMsg: String?): JsonObject2 {
        // Mutates and returns the caller's own data object, so the result and exception_msg keys
        // overwrite any existing ones.
        data.putBoolean("result", result)
        data.put("exception_msg", exceptionMsg)
        return data
    }

    /** 요청 파라미터와 에러 메시지를 묶어 에러 응답용 JsonObject2 생성. */
    @JvmStatic
    fun buildErrorData(param: JsonObject2?, errorMessage: String?): JsonObject2 {
        val errInfo = JsonObject2()
        errInfo.put("param", param)
        errInfo.put("error_message", errorMessage)
        return errInfo
    }

    /** 화면이 large 이상이고 대각선 6.5인치 이상이며 힌지 센서가 없는 기기인지 판별. */
    @JvmStatic
    fun isLargeScreenDevice(context: Context): Boolean {
        val screenLayout = context.resources.configuration.screenLayout
        val screenSize = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        val isLargeScreen = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE

        val phoneModel = Build.MODEL
        AppLog.debug(tag, "phoneModel = $phoneModel")

        if(isLargeScreen) {
            val displayMetrics = DisplayMetrics()
            // The context must be an Activity to read display metrics. Any other context makes
            // this cast throw ClassCastException, though only when the screen is large.
            val activity = context as Activity
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

            val yInches = displayMetrics.heightPixels / displayMetrics.ydpi
            val xInches = displayMetrics.widthPixels / displayMetrics.xdpi

            // Inches come from pixels over dpi on each axis. For example, 1600x2560 at 320 dpi
            // gives 5 x 8 inches and a diagonal of about 9.43, which passes the 6.5 check below.
            val diagonal = Math.sqrt((xInches * xInches) + yInches.toDouble() * yInches.toDouble())

            // The hinge-angle feature is queried only on Android R and later; earlier devices
            // count as not foldable.
            val isFoldable = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
            } else {
                false
            }


            if (diagonal >= 6.5) {
                // 아래 모델명 비교 결과는 판별에 반영되지 않음
                phoneModel == "SM-T255S"
                phoneModel.contains("SM-F900")
                phoneModel.contains("SM-F907")
                phoneModel.contains("SM-F916")
                phoneModel.contains("SM-F926")
                phoneModel.contains("SM-F936")
                phoneModel.contains("SM-F946")
                if (!isFoldable) {
                    return true
                }
            }
        }
        return false
    }

    /** 프레임워크 버전을 로그로 남기고, 두 번째 자리부터 11자리를 Long 타입으로 반환.  */
    fun logFrameworkVersion(frameworkVersion: Long): Long {
        AppLog.debug(tag, "bizMOB framework version = $frameworkVersion")
        // Non-positive values are returned unchanged. A positive value is cut to its characters 1
        // through 11 and parsed, so 912345678901 returns 12345678901. A positive value with fewer
        // than 12 digits makes substring throw StringIndexOutOfBoundsException.
        var retVal = frameworkVersion
        if(retVal > 0) {
            val formattedTime: String = retVal.toString().substring(1, 12)
            retVal = formattedTime.toLong()
            AppLog.debug(tag, "bizMOB framework created date( "
                    + "20" + formattedTime.substring(1, 3) + "Year "
                    + formattedTime.substring(3, 5) + "Monty "
                    + formattedTime.substring(5, 7) + "Day "
                    + formattedTime.substring(7, 9) + "Hour "
                    + formattedTime.substring(9, 11) + "Minute "
                    + "Created" + ")");
        }
        return retVal;
    }

    /** WifiManager 를 통해 와이파이 연결상태 check.  */
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // networkId is -1 when the device is not associated with a network, so Wi-Fi that is
        // switched on but unconnected returns false.
        return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
    }

    /** @param cmd
     * WIFI 연결상태 필요여부를 판단 구분
     * @return 와이파이가 필요한 명령이면 와이파이 연결 여부, 그 외에는 false
     */
    fun requiresWifi(context: Context, cmd: String): Boolean {
        // Matching is exact and case-sensitive. Any command outside the five listed returns false
        // even when Wi-Fi is connected.
        when(cmd) {
            "UPDATE", "DOWNLOAD_FILE", "UPLOAD_FILE", "REQUEST_TR", "REQUEST_LOGIN" -> return isWifiConnected(context)
            else -> return false
        }
    }

    val tag: String = "BMCUtil"

    @JvmStatic
    fun parseLocale(localeStr: String): Locale? {
        val language: String
        var country = ""
        // Underscore is checked before hyphen, and only the first two pieces are used. "en_us"
        // gives language en with country US, while "zh-Hant-TW" gives country HANT. The country is
        // upper-cased with the default locale's rules.
        if (localeStr.contains("_")) {
            val parts = localeStr.split("_").toTypedArray()
            language = parts[0]
            country = parts[1].uppercase(Locale.getDefault())
        } else if(localeStr.contains("-")) {
            val parts = localeStr.split("-").toTypedArray()
            language = parts[0]
            country = parts[1].uppercase(Locale.getDefault())
        } else {
            language = localeStr
        }

        // An empty country falls back to a language-only Locale, so "en_" gives en. An empty
        // language returns null even when a country is present, as with "_KR" or "".
        return if(!("" == language || "" == country)) {
            Locale(language, country)
        } else if(language != "") {
            Locale(language)
        } else {
            null
        }
    }

    /** JavaScript 실행 및 결과 처리 */
    @JvmStatic
    fun evaluateJavascript(webView: WebView?, script: String?) {
        // A null script is ignored silently, while a null webView is only logged. The result
        // string goes to logJsResult.
        if(webView != null) {
            script?.let {
                webView.evaluateJavascript(it, ValueCallback { s: String? ->
                    logJsResult(s)
                })
            }
        } else {
            AppLog.debug(tag, "webView is null !");
        }
    }

    @JvmStatic
    fun evaluateJavascriptWithCallback(webView: WebView?, script: String?, callback: ValueCallback<String?>) {
        if(webView != null) {
            script?.let { webView.evaluateJavascript(it, callback) }
        } else {
            AppLog.debug(tag, "webView is null !");
        }
    }

    @JvmStatic
    private fun logJsResult(data: String?) {
        AppLog.debug(tag, "onReceiveValue data == $data")
    }
}
