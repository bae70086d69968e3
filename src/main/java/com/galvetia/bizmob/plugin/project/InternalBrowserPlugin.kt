/*
 * Opens or closes an in-app browser screen when the hybrid layer asks. handleCall reads the call's
 * "id" to choose the action and passes the call's "param" object to openInternalBrowser or
 * closeInternalBrowser. Opening copies each option from param, or its default, into the shared
 * Bundle and pushes a new BrowserFragment onto the hosting activity. Closing pops the top
 * fragment, but only when that fragment is a BrowserFragment. Both paths cast the activity to
 * BMCFragmentActivity, so the host must be one.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.os.Bundle
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import com.galvetia.bizmob.view.internal.BrowserFragment
import json.*
import json.JsonException
import json.JsonObject2

class InternalBrowserPlugin : BMCPlugin() {
    private lateinit var mActivity: Activity
    private var param: JsonObject2? = null
    private val resultData = JsonObject2()
    /**
     * callbackParam keeps its last value when a later call has no callback.
     */
    private var callbackParam = ""
    private var id = ""
    /**
     * One Bundle serves each plugin instance. Each open writes every key before the bundle is
     * attached to the new fragment.
     */
    private val mBundle = Bundle()
    override fun handleCall(call: JsonObject2?) {
        try {
            mActivity = activity!!
            // A call without "param" does nothing, and an id other than the two below is ignored.
            if (call!!.containsKey("param")) {
                param = call.getJsonObject("param")
                if (param!!.containsKey("callback")) {
                    callbackParam = param!!.getString("callback")
                }
                // id is read from the call itself, not from param.
                id = call.getString("id")
                if (id == "OPEN_INTERNAL_BROWSER") { //내부 브라우저 열기
                    openInternalBrowser(param)
                } else if (id == "CLOSE_INTERNAL_BROWSER") { //내부 브라우저 닫기
                    closeInternalBrowser(param)
                }
            }
        } catch (e: JsonException) {
            // Only JsonException is caught here. Any other exception, including a failed cast in
            // the methods below, leaves handleCall.
            e.printStackTrace()
        }
    }

    private fun closeInternalBrowser(call: JsonObject2?) {
        val fragmentList = BMCInit.fragmentList
        // The top fragment is the last one in BMCInit.fragmentList. With an empty list, size - 1
        // is -1 and the lookup throws.
        val currentFragment = fragmentList[fragmentList.size - 1]
        // Closing does nothing when the top fragment is not a browser, so this call cannot pop
        // another kind of screen.
        if (currentFragment is BrowserFragment) {
            if (call!!.containsKey("message")) {
                // A string message is parsed into a JsonObject2 and put back, so popFragment
                // receives message as an object. For example, "{\"ok\":true}" becomes {ok: true}.
                // A message of any other type is passed on as it is.
                if (call.get("message") is String) {
                    val message = JsonObject2(call.getString("message"))
                    call.put("message", message)
                } else if (call.get("message") is JsonObject2) {
                    val message = call.getJsonObject("message")
                    call.put("message", message)
                }
            }
            (mActivity as BMCFragmentActivity).popFragment(call)
        }
    }

    private fun openInternalBrowser(param: JsonObject2?) {
        // Defaults apply when param lacks a key: no back button, no history back, no title, no
        // animation, GET, effect none, portrait, hardware acceleration on and cookie removal on.
        var useBackButton = false
        var useHistoryBack = false
        var useTitle = false
        val list = ArrayList<String>()
        var targetPage = ""
        var targetPageParam: JsonObject2? = null
        var method = "get"
        var animation = false
        var effect = "none"
        var orientation = "portrait"
        var hardwareAccelerator = true
        var removeCookie = true
        var title = ""
        var titleTxtColor = ""
        var titleBgColor = ""
        var leftBtnImage = ""
        var rightBtnImage = ""
        var closeCallback = ""

        // 매개변수
        //      target_page_param  : [JSON][OPTIONAL]
        //      hardware_accelator : [Boolean][OPTIONAL] default = true
        //      animation : [Boolean][OPTIONAL] default false
        //      effect	 : [String][OPTIONAL] default none
        //      orientation : [String][OPTIONAL] default portrait
        if (param!!.containsKey("target_page")) {
            targetPage = param.getString("target_page")
        }
        if (param.containsKey("method")) {
            method = param.getString("method")
        }
        if (param.containsKey("target_page_param")) {
            targetPageParam = param.getJsonObject("target_page_param")
        }

        // The key is spelled hardware_accelator, and the bundle key is hardwareAccelator, so
        // callers and BrowserFragment must use those spellings.
        if (param.containsKey("hardware_accelator")) {
            hardwareAccelerator = param.getBoolean("hardware_accelator")
        }

        // 내부 브라우저 오픈 애니메이션 표시 조건
        if (param.containsKey("animation")) {
            animation = param.getBoolean("animation")
        }
        // 내부 브라우저 전환시 애니메이션 표시 조건
        if (param.containsKey("effect")) {
            effect = param.getString("effect")
        }
        if (param.containsKey("orientation")) {
            orientation = param.getString("orientation")
        }
        if (param.containsKey("use_title")) {
            useTitle = param.getBoolean("use_title")
        }
        // *** 타이틀바 적용시 title ***
        if (param.containsKey("title")) {
            title = param.getString("title")
        }
        if (param.containsKey("title_txt_color")) {
            titleTxtColor = param.getString("title_txt_color")
        }
        if (param.containsKey("title_bg_color")) {
            titleBgColor = param.getString("title_bg_color")
        }
        if (param.containsKey("left_btn_image")) {
            leftBtnImage = param.getString("left_btn_image")
        }
        if (param.containsKey("right_btn_image")) {
            rightBtnImage = param.getString("right_btn_image")
        }
        if (param.containsKey("close_callback")) {
            closeCallback = param.getString("close_callback")
        }

        if (param.containsKey("use_backbutton")) {
            useBackButton = param.getBoolean("use_backbutton")
        }
        if (param.containsKey("use_history_back")) {
            useHistoryBack = param.getBoolean("use_history_back")
        }
        // *** 자동 닫기할 URL
        if (param.containsKey("use_close_url")) {
            // Each entry of use_close_url is collected into list as a string, and list goes into
            // the bundle as useCloseUrl.
            val closeUrls = param.getJsonArray("use_close_url")
            for (i in 0 until closeUrls.length()) {
                val url = closeUrls.getString(i)
                list.add(url)
            }
        }
        if (param.containsKey("remove_cookie")) {
            removeCookie = param.getBoolean("remove_cookie")
        }

        // Bundle 에 담아 넘김
        mBundle.putString("orientation", orientation)
        mBundle.putString("callback", callbackParam)
        mBundle.putString("targetPage", targetPage)
        // With no target_page_param, targetPageParam is null, and Kotlin's toString on null stores
        // the text "null".
        mBundle.putString("targetPageParam", targetPageParam.toString())
        mBundle.putBoolean("hardwareAccelator", hardwareAccelerator)
        mBundle.putBoolean("animation", animation)
        mBundle.putString("effect", effect)
        mBundle.putString("method", method)
        mBundle.putBoolean("useTitle", useTitle)
        mBundle.putString("title", title)
        // Bundle keys do not always match the param keys: title_txt_color is stored as titleColor.
        mBundle.putString("titleColor", titleTxtColor)
        mBundle.putString("titleBgColor", titleBgColor)
        mBundle.putString("leftBtnImage", leftBtnImage)
        mBundle.putString("rightBtnImage", rightBtnImage)
        mBundle.putString("closeCallback", closeCallback)
        mBundle.putBoolean("useBackButton", useBackButton)
        mBundle.putBoolean("useHistoryBack", useHistoryBack)
        mBundle.putStringArrayList("useCloseUrl", list)
        mBundle.putBoolean("removeCookie", removeCookie)
        try {
            // newInstance needs a public no-argument constructor. The two catches below cover its
            // reflective failures, and in either case no fragment is pushed.
            val fragment: BrowserFragment = BrowserFragment::class.java.newInstance()
            fragment.setArguments(mBundle)
            (mActivity as BMCFragmentActivity).pushFragment(fragment, param)
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
}
