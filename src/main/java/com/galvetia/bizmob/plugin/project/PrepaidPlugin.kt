/*
 * Opens the KPWebView screen with the caller's data as string extras, and later reports the extras
 * that screen returns to the web callback. handleCall reads param, keeps the callback name on the
 * plugin and launches the screen with a fixed request code. handleActivityResult answers only that
 * code. Both methods write into the same resultData object: result tells success and data holds
 * the returned extras.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorletec.kpwvsdk.KPWebView
import com.galvetia.bizmob.core.plugin.BMCPlugin
import json.*
import json.JsonObject2

/**
 * KPWebView 화면을 띄우고, 돌아온 결과 extras를 콜백으로 돌려주는 Plugin
 * - param.data 의 값 중 비어 있지 않은 것만 문자열 extras로 KPWebView에 전달한다.
 */
class PrepaidPlugin : BMCPlugin() {

    // =========================================================
    // 0) Master Params
    // =========================================================
    private lateinit var param: JsonObject2
    private lateinit var mActivity: Activity
    
    // =========================================================
    // 1) Properties
    // =========================================================
    private val TAG = PrepaidPlugin::class.java.simpleName
    /**
     * Request code passed to launchIntent and checked in handleActivityResult, so results from
     * other screens are ignored.
     */
    private val REQ_CODE_KPWEBVIEW = 14223
    private val resultData = JsonObject2()

    // =========================================================
    // 3) Life Cycle / Override [시작]
    // =========================================================
    override fun handleCall(params: JsonObject2?) {
        this.param = params!!.getJSONObject("param")

        try {
            // 액티비티 참조 만들기
            this.mActivity = activity!!
            val data = JsonObject2()

            /**
             * ---------------------------------------
             * 1. 파라미터 사용하기
             * ---------------------------------------
             */
            if (param.has("callback")) {
                // Kept on the plugin because the callback is fired later from
                // handleActivityResult, not from this method.
                callback = param!!.getString("callback")
            }
            // Without data the screen is never opened, and the callback gets result false at once.
            if (!param.has("data")) {
                resultData.putBoolean("result", false)
                listener!!.execute("callback", callback, resultData)
                return
            }

            var optionObj = param!!.getJSONObject("data")

            val intent = Intent(mActivity, KPWebView::class.java)
            val bundle = Bundle()
            val keyIterator = optionObj.keys()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next().toString()
                val value = optionObj.getString(key)
                // Null or whitespace-only values are dropped, so data {"id":"7","note":" "} passes
                // only id.
                if (value == null || value.isBlank()) continue
                bundle.putString(key, value)
            }
            intent.putExtras(bundle)
            this.launchIntent(intent, REQ_CODE_KPWEBVIEW)


        } catch (e: Exception) {
            e.printStackTrace()
        } // try-catch end
    }


    override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == REQ_CODE_KPWEBVIEW) {
            try {
                val temp = JsonObject2()
                // When the screen returns no extras, keys is null and data is sent as an empty
                // object, with result still true.
                val keys = intent!!.getExtras()?.keySet()
                if (keys != null) {
                    for (key in keys) {
                        // Values go in as Bundle.get returns them, so non-string extras keep their
                        // type.
                        temp.put(key, intent!!.getExtras()!!.get(key))
                    }
                }
                resultData.putBoolean("result", true)
                resultData.put("data", temp)
                listener!!.execute("callback", callback, resultData)
            } catch (e: Exception) {
                e.printStackTrace()
                resultData.putBoolean("result", false)
                listener!!.execute("callback", callback, resultData)
            }
        } // if end
    }

    // =========================================================
    // 3) Life Cycle / Override [종료]
    // =========================================================
    
}
