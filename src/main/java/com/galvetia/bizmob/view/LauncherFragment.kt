/*
 * Hosts the app's main web view and starts it up once the host activity exists. onCreateView
 * stores the activity, inflates the layout and uses saved state to decide whether startup must be
 * blocked. onCreateContents then either runs loadAppConfig, which moves initWebViewContents onto
 * the UI thread, or drops the restored web view. initWebViewContents registers this fragment and
 * its web view with BMCManager, optionally subscribes to network-state changes through a native
 * call, and loads the start page only when the host is a SlideFragmentActivity.
 */
package com.galvetia.bizmob.view

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.kakao.sdk.common.util.Utility
import com.galvetia.bizmob.burgerking.SlideFragmentActivity
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.AppUtil

import app.config.AppConfig
import app.log.AppLog
import app.resource2.ImageHelper
import app.resource2.ResourceIds
import json.*
import json.JsonObject2

class LauncherFragment : BaseWebFragment() {
    private val TAG = LauncherFragment::class.java.simpleName
    private val APP_CONFIG = "bizMOB/app.config"
    /**
     * Set only in onCreateView, so every other member that reads it must run afterwards or the
     * lateinit access throws.
     */
    private lateinit var mActivity: Activity

    private fun initWebViewContents(fragment: LauncherFragment) {
        // Registration comes before the native call and page load so that BMCManager has a
        // fragment and primary web view to route events and calls to.
        BMCManager.setFragment(fragment)
        BMCManager.setPrimaryWebView(fragment.fWebView)
        // 네트워크 상태 체크
        if (AppConfig.USE_NETWORK_STATUS_CHECKER) {
            try {
                AppLog.debug(TAG, "음영 지역 체크, CHECK_NETWORK_STATE Receiver 등록")
                val requestJson = JsonObject2()
                val requestParam = JsonObject2()
                requestParam.put("type", "regist")
                requestJson.put("param", requestParam)
                BMCManager.executeNativeCall("CHECK_NETWORK_STATE",
                    requestJson, NetworkStateCallback(fragment, BMCManager))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (mActivity is SlideFragmentActivity) {
            ImageHelper.resolvePath(getDefaultPage())
            // A stored server type of "3" loads the storage server URL directly, and any other
            // value loads the resolved start page; each `!!` throws if no storage is set.
            val url = if (BMCManager.getStorage()!!.getServerType() == "3") {
                BMCManager.getStorage()!!.getServerUrl()
            } else {
                ImageHelper.resolvePath(getStartPage())
            }

            if (url != null) {
                fWebView!!.tag = "amp-unmask"
                fWebView!!.loadUrl(url)
            }
        }
    }

    /**
     * Forwards native network-state results to the page as an "onnetworkstatechange" event under
     * "network", but only when the result has a "type" key; a null result throws at `!!`.
     */
    private class NetworkStateCallback(private val fragment: LauncherFragment, private val manager: BMCManager) : PluginExecutor {
        override fun execute(pluginName: String?, action: String?, result: JsonObject2?) {
            AppLog.debug(fragment.TAG, "[RESPONSE] CheckNetworkStatePlugin, resultCallback() , result = " + result)
            if (result!!.has("type")) {
                manager.sendEvent("onnetworkstatechange", "network", result)
            }
        }

    }

    fun loadAppConfig() {
        AppLog.debug(TAG, "loadAppconfig")

        // Web view calls must run on the main thread; runOnUiThread runs the block at once when
        // already there and posts it otherwise.
        mActivity.runOnUiThread { initWebViewContents(this) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mActivity = requireActivity()
        // A restore blocks startup only if a web view still exists; with saved state but a null
        // fWebView the flag ends false and loadAppConfig runs as on a fresh start.
        if (savedInstanceState != null) {
            needToBlockLogic = true
            if (fWebView == null) {
                needToBlockLogic = false
            }
        }
        wrapper = inflater.inflate(
            ResourceIds.getLayoutId(
                mActivity.applicationContext,
                "activity_main"
            ), null
        )
        return wrapper
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateContents() {
        try {
            AppLog.debug(TAG, "onCreateContents")

            AppUtil.logFrameworkVersion(BMCInit.BIZMOB_FRAMEWORK_VERSION)

            // Computes the app key hash through the Kakao SDK utility and writes it to the error
            // log.
            val key = Utility.getKeyHash(mActivity)
            AppLog.error("jdoe","################ hashKey: " + key)

            if (!needToBlockLogic) {
                AppLog.debug("savedInstanceState", "savedInstanceState = null")
                // appConfig 정보를 설정하고 WebView를 초기화한다.
                loadAppConfig()
            } else {
                AppLog.debug("LauncherFragment", "needToBlockLogic, savedInstanceState is not null")

                // On the blocked path the old web view reference is cleared and no page is loaded.
                if (fWebView != null) {
                    fWebView = null
                }

            }
        } catch (e: Exception) {
            // Any startup exception is reported to the host through onLauncherError, which
            // requires the host to be a SlideFragmentActivity.
            e.printStackTrace()
            (mActivity as SlideFragmentActivity).onLauncherError()
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        if (view != null) {
            // Colour value 0 is fully transparent ARGB, applied after every finished page.
            view.setBackgroundColor(0)
        }
    }
}
