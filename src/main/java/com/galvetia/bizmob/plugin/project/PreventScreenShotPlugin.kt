/*
 * Turns the screen-capture block for the current activity on or off from a web call, and reports
 * which state was applied. handleCall reads callback and prevent from param, then hands the work
 * to applySecureFlag on the UI thread. That helper sets or clears the window's secure flag through
 * WindowFlagHelper. It then fires the callback with result true and status prevent or allow.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.util.WindowFlagHelper
import app.log.AppLog
import json.*
import json.JsonObject2

/**
 * 화면 캡쳐 방지 Plugin
 * - param.prevent 가 true 이면 화면 캡쳐 방지, false 이면 화면 캡쳐 허용
 * - 결과는 result 와 status("prevent" / "allow")로 콜백에 돌려준다.
 */
class PreventScreenShotPlugin : BMCPlugin() {

    // =========================================================
    // 0) Master Params
    // =========================================================
    private lateinit var mActivity: Activity

    // =========================================================
    // 1) Properties
    // =========================================================
    private val TAG = PreventScreenShotPlugin::class.java.simpleName
    /**
     * Lives across calls: a call without a prevent key reuses the last value, which starts as
     * false, so a first such call allows capture.
     */
    private var prevent = false
    private val resultData = JsonObject2()

    // =========================================================
    // 3) Life Cycle / Override [시작]
    // =========================================================
    override fun handleCall(params: JsonObject2?) {
        try {
            // 액티비티 참조 만들기
            this.mActivity = activity!!
            /**
             * ---------------------------------------
             * 1. 파라미터 사용하기
             * ---------------------------------------
             */
            if (params!!.has("param")) {
                // Reached only when param exists; otherwise nothing changes and no callback fires.
                var extractParam = params.getJSONObject("param")
                if (extractParam!!.has("callback")) {
                    callback = extractParam.getString("callback")
                }
                if (extractParam!!.has("prevent")) {
                    prevent = extractParam.getBoolean("prevent")
                }
                // Window flags belong to the UI thread, so both the flag change and the callback
                // run there.
                mActivity.runOnUiThread {
                    applySecureFlag(this)
                } // runOnUiThread end
            } // if end
        } catch (e: Exception) {
            e.printStackTrace()
        } // try-catch end
    }

    // =========================================================
    // 3) Life Cycle / Override [종료]
    // =========================================================

    // =========================================================
    // 7) Private Method [시작]
    // =========================================================
    companion object {

        /**
         * Declared in the companion, so it takes the plugin as an argument to reach its private
         * prevent, mActivity, TAG and resultData.
         */
        private fun applySecureFlag(plugin: PreventScreenShotPlugin) {
            if (plugin.prevent) {
                WindowFlagHelper.addSecureFlag(plugin.mActivity)
                AppLog.debug(plugin.TAG, "Add Flag: FLAG_SECURE")

                // Both branches report result true; only status, prevent here and allow below,
                // tells the caller which state is in force.
                plugin.resultData.putBoolean("result", true)
                plugin.resultData.put("status", "prevent")
                plugin.listener!!.execute("callback", plugin.callback, plugin.resultData)
            } else {
                WindowFlagHelper.clearSecureFlag(plugin.mActivity)
                AppLog.debug(plugin.TAG, "Clear Flag: FLAG_SECURE")

                plugin.resultData.putBoolean("result", true)
                plugin.resultData.put("status", "allow")
                plugin.listener!!.execute("callback", plugin.callback, plugin.resultData)
            }
        }
    }

    // =========================================================
    // 7) Private Method [종료]
    // =========================================================
    
}
