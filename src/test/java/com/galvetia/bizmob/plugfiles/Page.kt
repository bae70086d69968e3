package com.galvetia.bizmob.plugfiles

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.Window
import android.webkit.WebView
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import app.fragment.BmcFragment
import com.galvetia.bizmob.core.manager.BMCManager
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The page's side of the bridge: sends a call as the page does and reads what comes back to it. */
class Page {
    class Host : BmcFragment() {
        val replies = LinkedBlockingQueue<JSONObject>()
        override fun dispatchCallback(javascriptWorker: String?, callbackName: String, callbackMessage: String?) {
            replies.add(JSONObject().put("callback", javascriptWorker).put("message", JSONObject(callbackName)))
        }
        override fun executeCallback(command: String, viewId: String) {}
        override fun initWebView() {}
        override fun handleUrl(view: WebView?, url: String?) {}
        override fun dispatchWindowTouch(callback: Window.Callback?, event: MotionEvent?) = false
    }

    val app = RuntimeEnvironment.getApplication()
    val activity: BMCFragmentActivity = Robolectric.buildActivity(BMCFragmentActivity::class.java).setup().get()
    private val host = Host()

    init {
        activity.supportFragmentManager.beginTransaction().add(host, "page").commitNow()
        BMCManager.setFragment(host)
    }

    fun call(id: String, param: JSONObject) =
        BMCManager.execPluginWithJSB(JSONObject().put("id", id).put("param", param.put("callback", "cb_$id")).toString())

    /** The next reply to reach the page: {callback, message}. */
    fun reply(): JSONObject {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            host.replies.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
        }
        fail("no reply reached the page"); throw AssertionError()
    }

    /** The activity a plugin started for its result. */
    fun started(): ShadowActivity.IntentForResult {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivityForResult?.let { if (it.requestCode >= 0) return it }
            Thread.sleep(20)
        }
        fail("no activity was started"); throw AssertionError()
    }

    /** Plays the other app's part: its answer to what the plugin started. */
    fun answer(started: ShadowActivity.IntentForResult, resultCode: Int = Activity.RESULT_OK, data: Intent? = null) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
