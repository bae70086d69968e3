/*
 * Abstract fragment that hosts one web page and links it to the BMCManager singleton. When the
 * fragment is shown again, when orientation is applied, and on activity or permission results, it
 * registers itself and fWebView with the manager as the current fragment and primary web view, and
 * clears the secondary view. Plugins start activities through startPluginActivity, which stores
 * the plugin in runningTask so that onActivityResult can pass the result back. mActivity is only
 * set in onActivityCreated, so applyOrientation and closeActivity must not run before that.
 */
package app.fragment

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.log.AppLog
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.BMCPlugin
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import com.galvetia.bizmob.core.view.webview.ManagedWebView as BmcWebView

abstract class BmcFragment : Fragment() {
    @JvmField
    var fWebView: BmcWebView? = null

    var frameCount = 0
    var isBMCWebFragment = false
    private lateinit var mActivity: Activity
    /**
     * Plugin waiting for an activity or permission result; onActivityResult clears it after
     * passing on one result, but onRequestPermissionsResult keeps it.
     */
    open var runningTask: BMCPlugin? = null
    private var manager: BMCManager? = null
    @JvmField
    var backAction = true

    @JvmField
    var orientation: String? = "none"

    private var progressMessageText: String? = null
    private var progressTitleText: String? = null
    private var progress: Int? = null

    open fun setProgressMessageText(text: String?) { progressMessageText = text }

    open fun setProgress(progress: Int?) { this.progress = progress }

    /** Called when the page is shown again; subclasses refresh the page's state. */
    open fun onPageVisible() {}

    /**
     * The device's back key. With backAction the page hears onBackButton and stays; without it the
     * page closes, and on the last page the app. Internal browser pages go back in their history
     * first.
     */
    open fun goBackOrClose() {
        // The host activity must be a BMCSlideFragmentActivity when backAction is false, or the
        // cast throws ClassCastException.
        if (backAction) {
            AppUtil.evaluateJavascript(fWebView, "javascript:bizMOBCore.EventManager.responser({eventname:'onBackButton'}, {message:{}});")
        } else {
            (requireActivity() as BMCSlideFragmentActivity).closeTopPage()
        }
    }

    @JvmField
    var pageName: String = ""
    val pageCount = 0

    @JvmField
    var callbackName: String = ""
    @JvmField
    var callbackMessage: String = ""

    abstract fun dispatchCallback(
        callback: String?,
        result: String,
        errorCode: String?
    )

    abstract fun executeCallback(event: String, result: String)

    abstract fun initWebView()

    abstract fun handleUrl(view: WebView?, url: String?)

    open fun applyOrientation() {
        // These are prefix checks, so "landscape" and "portraitUp" both match here, while
        // "sensorLandscape" fails both prefixes and is caught by the exact checks below.
        if (orientation!!.startsWith("land")) {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (orientation!!.startsWith("portrait")) {
            mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (orientation == "sensorLandscape") {
                mActivity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                if (orientation == "sensorPortrait") {
                    mActivity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                } else {
                    mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }
        // Clears the secondary web view before setting the primary one; the same three calls recur
        // in the callbacks below, so whichever fragment ran them last becomes current.
        manager = BMCManager
        manager!!.setSecondaryWebView(null)
        manager!!.setFragment(this@BmcFragment)
        manager!!.setPrimaryWebView(fWebView)
    }

    open fun startPluginActivity(mobPlugin: BMCPlugin?, intent: Intent?, requestCode: Int) {
        runningTask = mobPlugin
        // A null intent throws here, after runningTask has already been replaced.
        super.startActivityForResult(intent!!, requestCode)
    }

    fun closeActivity() {
        mActivity.finish()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must come before initWebView so that subclass setup can rely on mActivity.
        mActivity = requireActivity()
        initWebView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        manager = BMCManager
        manager!!.setSecondaryWebView(null)
        manager!!.setFragment(this@BmcFragment)
        manager!!.setPrimaryWebView(fWebView)
        // The plugin is cleared after one result, so a later result with no pending plugin is
        // ignored.
        if (runningTask != null) {
            runningTask!!.handleActivityResult(requestCode, resultCode, data)
            runningTask = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        System.gc()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Runs only when the fragment becomes visible, re-registering it and sending the page an
        // onResume event if a web view exists.
        if (!hidden) {
            AppLog.debug("BMCFragment", " onHiddenChanged, hidden = $hidden")
            manager = BMCManager
            manager!!.setSecondaryWebView(null)
            manager!!.setFragment(this@BmcFragment)
            manager!!.setPrimaryWebView(fWebView)

            if (fWebView != null) {
                AppUtil.evaluateJavascript(
                    fWebView!!,
                    "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"
                )
                AppLog.debug(
                    "BMCFragment",
                    "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        manager = BMCManager
        manager!!.setSecondaryWebView(null)
        manager!!.setFragment(this@BmcFragment)
        manager!!.setPrimaryWebView(fWebView)

        // runningTask is not cleared here, so the same plugin can still receive a later activity
        // result.
        if (runningTask != null) {
            runningTask!!.handlePermissionsResult(requestCode, permissions, grantResults)
        }
    }

    abstract fun dispatchWindowTouch(callback: Window.Callback?, event: MotionEvent?): Boolean

    fun handleKeyEvent(event: KeyEvent?) {
    }

    /**
     * Only http, https and file URLs are loaded, always into fWebView; any other scheme, for
     * example "tel:123", returns without any action.
     */
    fun loadUrlIfSupported(view: WebView?, url: String) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            fWebView!!.loadUrl(url)
            return
        }

        if (url.startsWith("file://")) {
            fWebView!!.loadUrl(url)
            return
        }
    }

    /**
     * Overwrites any previous pair; callbackName and callbackMessage always hold the most recent
     * call.
     */
    fun setCallback(callback: String, result: String) {
        this.callbackName = callback
        this.callbackMessage = result
    }
}
