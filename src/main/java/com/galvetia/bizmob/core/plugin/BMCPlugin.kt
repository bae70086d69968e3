/*
 * A base for plugins that each run one request off the main thread. doInBackground copies
 * param.callback from the request into callback, then hands the whole request to the subclass's
 * handleCall. The subclass answers through sendCallback or sendResult, and both forward to the
 * listener under the name "callback" with the stored callback value. attach must be called before
 * the task runs: the fragment-backed accessors return null without it, and the result methods
 * dereference the listener with !!. Progress text and percent go to the fragment when one is
 * present and are cached either way.
 */
package com.galvetia.bizmob.core.plugin

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity
import app.fragment.BmcFragment
import json.*
import json.JsonObject2

abstract class BMCPlugin : AsyncTask<JsonObject2, Void, Void>() {

    protected var listener: PluginExecutor? = null
    private var progressMessageText: String? = null
    private var progressPer: Int = 0
    /**
     * Bound to the main looper, so subclasses can post UI work from handleCall, which runs on the
     * background thread.
     */
    protected var handler: Handler = Handler(Looper.getMainLooper())

    private var _callback: String = ""

    private var bmcFragment: BmcFragment? = null

    private var hostActivity: Activity? = null

    /**
     * Casts the fragment's activity to BMCFragmentActivity, so a host of any other type throws
     * here instead of yielding null.
     */
    protected val dialog: Dialog?
        get() = if (bmcFragment != null && bmcFragment!!.activity != null) {
            (bmcFragment!!.activity as BMCFragmentActivity).getProgressBar()
        } else null

    protected open val secondaryDialog: Dialog?
        get() = if (bmcFragment != null && bmcFragment!!.activity != null) {
            (bmcFragment!!.activity as BMCFragmentActivity).getProgressDialog()
        } else null

    protected var callback: String
        get() = _callback
        set(mCallback) {
            this._callback = mCallback
        }

    val manager: BMCManager
        get() = BMCManager

    /**
     * Looks up the activity of the hosting fragment and remembers it.
     */
    val activity: Activity?
        get() {
            // Re-read on every access, so it follows the fragment's current activity and is null
            // once the fragment has none.
            hostActivity = bmcFragment?.activity
            return hostActivity
        }

    protected fun setProgressMessage(message: String?) {
        if (bmcFragment != null) {
            bmcFragment!!.setProgressMessageText(message)
        }
        this.progressMessageText = message
    }

    protected fun setProgressPer(percent: Int) {
        if (bmcFragment != null) {
            bmcFragment!!.setProgress(percent)
        }
        this.progressPer = percent
    }

    val fragment: Fragment?
        get() = bmcFragment

    val webView: WebView?
        get() = if (bmcFragment != null) {
            bmcFragment!!.fWebView
        } else null

    /**
     * Binds the plugin to its hosting fragment and the listener that receives results.
     */
    fun attach(fragment: BmcFragment?, listener: PluginExecutor?) {
        this.bmcFragment = fragment
        this.listener = listener
    }

    protected abstract fun handleCall(request: JsonObject2?)

    override fun doInBackground(vararg params: JsonObject2?): Void? {
        try {
            if (params[0]!!.has("param")) {
                val param = params[0]!!.getJsonObject("param")
                if (param.has("callback")) {
                    callback = param.getString("callback")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        handleCall(params[0])
        return null
    }

    /**
     * call('callback', result)
     */
    open fun sendCallback(result: JsonObject2) {
        listener!!.execute("callback", callback, result)
    }

    /**
     * return('callback', result, error)
     */
    open fun sendResult(result: Boolean, resultInfo: JsonObject2, errorInfo: JsonObject2?) {
        // Mutates the caller's object: sendResult(false, {}, {code: ERR001}) sends {result: false,
        // error: {code: ERR001}}.
        resultInfo.put("result", result)
        if (errorInfo != null) {
            resultInfo.put("error", errorInfo)
        }
        listener!!.execute("callback", callback, resultInfo)
    }

    protected fun launchIntent(intent: Intent?, requestCode: Int) {
        if (bmcFragment != null) {
            // Without a fragment the intent is dropped silently.
            bmcFragment!!.startPluginActivity(this, intent, requestCode)
        }
    }

    open fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // override where necessary
    }

    open fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // override where necessary
    }
}
