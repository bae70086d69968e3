/*
 * Fills the splash error page with data once it finishes loading. For error code BSVP0001 it sends
 * the quoted error text to the page's updateErrorText function in the fragment's assetWebView. If
 * the loaded URL is the configured error page and the SplashFragment's showConfig flag is still
 * false, it collects the OS version, model, app key, app name, app version and contents version
 * into a JSON object. It passes that object to the page's appInfo function and then sets the flag
 * on the shared fragment.
 */
package com.galvetia.bizmob.view

import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.pm.PackageInfoCompat

import com.galvetia.bizmob.core.manager.BMCManager

import java.util.StringTokenizer

import org.json.JSONObject


import app.config.AppConfig

import app.resource2.ResourceIds

import json.*
import json.JsonObject2

/**
 * Fills the splash's error page: the error text for BSVP0001, the app's info on the config page.
 */
class AppInfoWebViewClient (
    private val errorCode: String,
    private val splashFragment: SplashFragment,
    private val errorText: String
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // 오류코드가 BSVP0001인 경우 오류메시지 표시 페이지에 오류메시지를 출력한다
        if (errorCode == "BSVP0001") {
            // This targets the fragment's assetWebView rather than the view passed in, and does
            // nothing while that field is null.
            val assetWebView = splashFragment.assetWebView
            if (assetWebView != null) {
                // 오류메시지 설정
                assetWebView.evaluateJavascript("javascript:updateErrorText(${JSONObject.quote(errorText)})", null)
            }
        }

        // Config 오픈하는 경우 Config에서 앱버전, 환경string를 알 수 있다
        if (!splashFragment.showConfig && url == AppConfig.INSTANCE.errorPagePath) {
            // Any exception in this block, including a NumberFormatException from a version token
            // that is not a number, is only printed, so the page gets no app info.
            try {
                // OS Version
                val osVer = Build.VERSION.RELEASE

                // Contents Version
                val contentsVer = StringBuilder().append(BMCManager.getStorage()!!.contentsMajorVersion).append(".").append(BMCManager.getStorage()!!.contentsMinorVersion).toString()

                // Model
                val model = Build.MODEL

                val context = splashFragment.mActivity

                // App Version
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val major: Int
                val minor: Int
                val patch: Int
                val delimiter = "."
                val versionNumber = packageInfo.versionName

                // The version name is split on dots. A missing major number defaults to 1 and a
                // missing minor to 0, so "2" becomes major 2 and minor 0.
                val st = StringTokenizer(versionNumber, delimiter)
                val token1 = if (st.hasMoreTokens()) { st.nextToken() } else { "1" }
                major = java.lang.Integer.parseInt(token1.trim { it <= ' ' })

                val token2 = if (st.hasMoreTokens()) { st.nextToken() } else { "0" }
                minor = java.lang.Integer.parseInt(token2.trim { it <= ' ' })

                val token3 = if (st.hasMoreTokens()) { st.nextToken() } else { null }
                // With a third token, "3.1.4" gives 3.1.4. With only two, as in "2.5", the patch
                // is the long version code cut to Int, so code 17 gives 2.5.17. Any tokens after
                // the third are ignored.
                patch = if (token3 != null) {
                    java.lang.Integer.parseInt(token3.trim { it <= ' ' })
                } else {
                    PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
                }

                val appVer = StringBuilder().append(major).append(".").append(minor).append(".").append(patch).toString()

                // Env
                val appName = context.getString(ResourceIds.getResourceId(context, "string", "app_name"))
                val appKey = BMCManager.getStorage()!!.appKey

                val appInfo = JsonObject2()
                appInfo.put("osVer", osVer)
                appInfo.put("model", model)
                appInfo.put("appKey", appKey)
                appInfo.put("appName", appName)
                appInfo.put("appVer", appVer)
                appInfo.put("contentsVer", contentsVer)
                // The JSON text is quoted again, so the page receives one string argument rather
                // than an object literal.
                view!!.evaluateJavascript("javascript:appInfo(${JSONObject.quote(appInfo.toString())})", null)

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This runs even when collecting the info failed, so later loads of the error page
                // skip this block for as long as the flag stays true.
                splashFragment.showConfig = true
            }
        }
    }
}
