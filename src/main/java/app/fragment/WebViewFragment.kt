/*
 * Hosts a WebView page inside a fragment and bridges native results into its JavaScript.
 * onActivityCreated builds a ManagedWebView inside the wrapper's "main_view" layout. It then loads
 * the "target_page" argument by GET, or by POST with form fields taken from a JSON argument, and
 * applies the requested screen orientation. Callbacks and events reach the page as javascript:
 * URLs that call bizMOBCore.CallbackManager.responser or EventManager.responser, always on the UI
 * thread. Whenever the page is shown or resumed, the fragment registers itself and fWebView with
 * BMCManager and pushes the stored preferences into bizMOB.FStorage. A pending
 * callbackName/callbackMessage pair is delivered the next time the page becomes visible.
 */
package app.fragment

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.StrictMode
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.LinearLayout
import app.log.AppLog
import app.resource2.ImageHelper
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.JsonUtil
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity
import com.galvetia.bizmob.core.view.webview.ManagedWebView
import json.*
import json.JsonException
import json.JsonObject2
import org.apache.http.NameValuePair
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import java.io.UnsupportedEncodingException

/**
 * 프래그먼트(Fragment)에서 WebView를 이용하여 HTML 페이지를 로딩합니다.
 */

abstract class WebViewFragment : BmcFragment(), View.OnClickListener {
    private val TAG = "BMCWebFragment"
    /**
     * Must be set before onActivityCreated unless needToBlockLogic is true, because it is
     * dereferenced with !!. It must contain a LinearLayout whose id resource is named "main_view".
     */
    var wrapper: View? = null
    @JvmField
    protected var needToBlockLogic = false
    /**
     * Only onResume, handleButtonClick and resumeWebState assign this. refreshStorageScript and
     * onHiddenChanged use it with !!, so they rely on one of those having run first.
     */
    private var manager: BMCManager? = null
    /**
     * Assigned in onActivityCreated, so executeCallback or dispatchCallback called before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity
    private var isFirst = false
    /**
     * Holds the raw "target_page" argument, before it is turned into a loadable URL by
     * ImageHelper.resolvePath.
     */
    private var targetPage: String? = null

    /**
     * Posts to the UI thread because the WebView may only be driven from there, whatever thread
     * delivered the callback.
     */
    override fun executeCallback(callback: String, result: String) {
        mActivity.runOnUiThread { sendEventScript(callback, result) }
    }

    // 액티비티가 종료된 상태에서는 콜백을 호출하지 않는다.
    override fun dispatchCallback(callback: String?, result: String, errorCode: String?) {
        // While the activity is finishing, the result is only logged and dropped, never queued for
        // later.
        if (!mActivity.isFinishing) {
            mActivity.runOnUiThread { sendCallbackScript(callback, result, errorCode) }
        } else {
            AppLog.debug(
                TAG,
                "Activity does not exist, cannot call rect_sky callback method. Do not press the back button while processing."
            )
        }
    }

    /**
     * Debounces clicks against the "SHOW_WEB_TIME" value, read as epoch milliseconds. For example,
     * with a stored 1000 and now 1800, the gap is 800 < 1000 and the click is ignored; at 2100 it
     * proceeds. A non-numeric stored value throws NumberFormatException, which the outer catch
     * swallows, so the click is dropped.
     */
    private fun handleButtonClick(button: View) {
        try {
            manager = BMCManager
            val currentWebTime = manager!!.getStoredString("SHOW_WEB_TIME")
            if (!TextUtils.isEmpty(currentWebTime)) {
                val previousWebTime = currentWebTime!!.toLong()
                val nowTime = System.currentTimeMillis()
                if (nowTime - previousWebTime < (1 * 1000).toLong()) {
                    AppLog.debug(TAG, "Ignore buttonEvent within 1 sec after show web")
                    return
                }
            }
            val tagId = ResourceIds.getViewId(
                mActivity.applicationContext, "action"
            )
            // The view's tag under the "action" id is the JavaScript callback name. A missing or
            // non-String tag throws, and the catch below drops the click silently.
            val callback = button.getTag(tagId) as String
            // Registers this fragment and its WebView the same way onResume does before sending,
            // then reports "nativeButtonClick" with an empty JSON object.
            manager!!.setSecondaryWebView(null)
            manager!!.setFragment(this)
            manager!!.setPrimaryWebView(fWebView)
            manager!!.sendCallback(callback, "nativeButtonClick", JsonObject2())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 첫번째 param -> 콜백 이름
    // 두번째 param -> 반환 값
    // 세번째 param -> 에러 코드
    private fun sendCallbackScript(callback: String?, result: String, errorCode: String?) {
        // The host activity must be a BMCSlideFragmentActivity, or this cast throws
        // ClassCastException.
        val activity = mActivity as BMCSlideFragmentActivity
        // A null or empty callback name sends nothing to the page.
        if (!TextUtils.isEmpty(callback)) {
            val execQuery: String
            // For "error" or "exception", the result goes under error and the callback is renamed.
            // For example, callback "error" with result {"code":1} yields
            // responser({callback:'exception'}, {message:{}, error:{"code":1}}).
            if (callback == "error" || callback == "exception") {
                execQuery =
                    "javascript:bizMOBCore.CallbackManager.responser({callback:'exception'}, {message:{}, error:$result});"
            } else { // 에러 코드가 있으면 함께 전달한다.
                // result and errorCode are spliced in as raw JavaScript, so both must already be
                // valid expressions. For example, callback "cb1", result {"a":1} and errorCode
                // "404" give responser({callback:'cb1'}, {message:{"a":1}}, 404). An empty
                // errorCode drops the third argument.
                execQuery = if (errorCode != null && errorCode.length > 0) {
                    "javascript:bizMOBCore.CallbackManager.responser({callback:'$callback'}, {message:$result}, $errorCode);"
                } else {
                    "javascript:bizMOBCore.CallbackManager.responser({callback:'$callback'}, {message:$result});"
                }
            }
            AppLog.info(TAG, "================================== javascript:$execQuery")
            AppUtil.evaluateJavascript(fWebView, execQuery)
        }
    }

    /**
     * Like sendCallbackScript but for named events. result must be JavaScript literal text, since
     * it is inserted unquoted.
     */
    private fun sendEventScript(event: String, result: String) {
        AppLog.debug(
            TAG,
            "javascript:bizMOBCore.EventManager.responser({eventname:'$event'}, {message:$result});"
        )
        AppUtil.evaluateJavascript(
            fWebView,
            "javascript:bizMOBCore.EventManager.responser({eventname:'$event'}, {message:$result});"
        )
    }

    // javascript로 storage 값 instert
    private fun refreshStorageScript() {
        // Hides the soft keyboard first, then replaces bizMOB.FStorage wholesale. If
        // getPreferences returns null, the string concatenation produces "null", so FStorage
        // becomes null.
        try {
            val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(fWebView!!.windowToken, 0)
            AppLog.info(
                TAG,
                "================================== javascript:bizMOB.FStorage = " + manager!!.getPreferences()?.let {
                    JsonUtil.preferencesToJson(it)
                }
            )
            AppUtil.evaluateJavascript(
                fWebView,
                "javascript:bizMOB.FStorage = " + manager!!.getPreferences()?.let { JsonUtil.preferencesToJson(it) }
            )
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * Storage is refreshed only once the page has loaded. A pending callback is sent regardless
     * and then cleared, so it fires at most once. The "" error code means no third argument.
     */
    override fun onPageVisible() {
        super.onPageVisible()
        if (fWebView != null) {
            if (fWebView!!.isLoaded()) {
                if (!mActivity.isFinishing) {
                    mActivity.runOnUiThread { refreshStorageScript() }
                }
            }
            if (callbackName != "") { // callbackName이 셋팅된 경우에는 화면이 보여질 때 callback을 호출한다.
                dispatchCallback(callbackName, callbackMessage, "")
                callbackName = ""
                callbackMessage = ""
            }
        }
    }

    override fun onClick(button: View) {
        handleButtonClick(button)
    }

    /**
     * Only logs the new orientation. The page is not told about it.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppLog.debug(TAG, "orientation changed to portrait")
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.debug(TAG, "orientation changed to landscape")
        }
    }

    /**
     * Does the same work as onPageVisible when the fragment is unhidden, but evaluates directly on
     * the calling thread and without hiding the keyboard.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (fWebView != null) {
            AppLog.debug("BMCWebFragment", " onHiddenChanged, hidden = $hidden")
            if (hidden == false) { // 화면이 다시 나타났을때
                if (fWebView!!.isLoaded()) {
                    try {
                        AppLog.info(
                            TAG,
                            "================================== javascript:bizMOB.FStorage = " + manager!!.getPreferences()?.let {
                                JsonUtil.preferencesToJson(it)
                            }
                        )
                        AppUtil.evaluateJavascript(
                            fWebView,
                            "javascript:bizMOB.FStorage = " + manager!!.getPreferences()?.let {
                                JsonUtil.preferencesToJson(it)
                            }
                        )
                    } catch (e: JsonException) {
                        e.printStackTrace()
                    }
                }
                if (callbackName != "") { // callbackName이 셋팅된 경우에는 화면이 보여질 때 callback을 호출한다.
                    dispatchCallback(callbackName, callbackMessage, "")
                    callbackName = ""
                    callbackMessage = ""
                }
            }
        }
    }

    /**
     * Re-registers this fragment as BMCManager's primary target each time it resumes, so native
     * results are routed to this WebView.
     */
    override fun onResume() {
        super.onResume()
        if (fWebView != null) {
            manager = BMCManager
            manager!!.setSecondaryWebView(null)
            manager!!.setFragment(this)
            manager!!.setPrimaryWebView(fWebView)
        }
    }

    /**
     * Setup order matters: the WebView is created and loaded, and orientation is applied, before
     * super.onActivityCreated runs, so the base class sees fWebView already set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        mActivity = requireActivity()
        isBMCWebFragment = true
        if (!needToBlockLogic) {
            val policy =
                StrictMode.ThreadPolicy.Builder().permitAll().build()
            // Lifts StrictMode thread checks for the calling thread, so work such as building the
            // POST body below does not trip disk or network penalties there.
            StrictMode.setThreadPolicy(policy)
            // A clickable wrapper consumes touches, so they do not fall through to views beneath
            // the fragment.
            wrapper!!.isClickable = true
            val mainView = wrapper!!.findViewById<View>(
                ResourceIds.getViewId(mActivity.applicationContext!!.applicationContext, "main_view")
            ) as LinearLayout
            fWebView = ManagedWebView(this)
            val lparams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            mainView.addView(fWebView, lparams)
            val arguments = arguments
            if (arguments != null) {
                if (arguments.getString("target_page") != null) {
                    targetPage = arguments.getString("target_page")
                    val target_url =
                        targetPage?.let { ImageHelper.resolvePath(it) }
                    val method = arguments.getString("method") ?: ""
                    val param = arguments.getString("target_page_param") ?: ""
                    // Only the exact lowercase "post" selects POST. "POST", an empty string or a
                    // missing method all load by GET.
                    if (method == "post") {
                        try {
                            // Each top-level JSON key becomes a form field, with its value
                            // converted by toString. For example, {"id":"a b","n":3} posts
                            // id=a+b&n=3. Invalid or empty JSON is logged and produces an empty
                            // POST body.
                            val nameValuePair = ArrayList<NameValuePair>()
                            try {
                                val json = JsonObject2(param)
                                val keyIter = json.keys()
                                var key: String
                                while (keyIter.hasNext()) {
                                    key = keyIter.next()
                                    val value = json.get(key).toString()
                                    nameValuePair.add(BasicNameValuePair(key, value))
                                }
                            } catch (e: Exception) {
                                AppLog.debug(TAG, e.message)
                            }
                            try {
                                val entity =
                                    UrlEncodedFormEntity(nameValuePair, "UTF-8")
                                if (target_url != null) {
                                    fWebView!!.postUrl(target_url, EntityUtils.toByteArray(entity))
                                }
                            } catch (e: UnsupportedEncodingException) {
                                e.printStackTrace()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        if (target_url != null) {
                            fWebView!!.loadUrl(target_url)
                        }
                    }
                }
                // The key is read exactly as spelled here, and defaults to true. Only an explicit
                // false switches the WebView to a software layer.
                val isHardwareAccelerated = arguments.getBoolean("hardware_accelator", true)
                if (!isHardwareAccelerated) {
                    fWebView!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
                // When arguments exist, "page_name" is required: a missing value throws at this
                // !!.
                pageName = arguments.getString("page_name")!!
                if (arguments.getString("orientation") != null) {
                    orientation = arguments.getString("orientation")!!
                    // The contains checks are case-sensitive. "landscape" matches LANDSCAPE here,
                    // but "sensorLandscape" contains "Land", not "land", so it skips the first two
                    // checks and reaches its own exact match. Any other value unlocks orientation.
                    if (orientation!!.contains("land")) {
                        mActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else if (orientation!!.contains("portrait")) {
                        mActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else if (orientation == "sensorLandscape") {
                        mActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    } else if (orientation == "sensorPortrait") {
                        mActivity.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    } else {
                        mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                } else {
                    mActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
            onLayoutReady()
        }
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Forwards every handled URL to the onPageFinished hook, so subclasses react to loads without
     * touching the WebView client.
     */
    override fun handleUrl(view: WebView?, url: String?) {
        onPageFinished(view, url)
    }

    fun onLayoutReady() {}

    /** The page's contents are set up here, once the fragment's views exist. */
    override fun initWebView() {
        onCreateContents()
    }

    open fun onCreateContents() {}

    /** Called when a page has finished loading in this fragment's WebView. */
    open fun onPageFinished(view: WebView?, url: String?) {}

    /**
     * Passes the touch straight to the window callback. A null callback throws here.
     */
    override fun dispatchWindowTouch(callback: Window.Callback?, event: MotionEvent?): Boolean {
        return callback!!.dispatchTouchEvent(event)
    }

    /** The contents' first page. */
    open fun getDefaultPage(): String = "index.html"

    /** The page this fragment opens: its "page_name" argument, else the first page. */
    open fun getStartPage(): String = arguments?.getString("page_name")?.let { "$it.html" } ?: getDefaultPage()

    /**
     * Both branches register this fragment and refresh FStorage once the page has loaded. Only the
     * second also fires the page's 'onResume' event. When isFirst is true, that event is skipped
     * and isFirst is cleared, so the following call fires it.
     */
    open fun resumeWebState() {
        if (fWebView != null) {
            try {
                if (isFirst == true) {
                    manager = BMCManager
                    manager!!.setSecondaryWebView(null)
                    manager!!.setFragment(this)
                    manager!!.setPrimaryWebView(fWebView)
                    if (fWebView!!.isLoaded()) {
                        AppLog.info(
                            TAG,
                            "================================== javascript:bizMOB.FStorage = " + manager!!.getPreferences()?.let {
                                JsonUtil.preferencesToJson(it)
                            }
                        )
                        AppUtil.evaluateJavascript(
                            fWebView,
                            "javascript:bizMOB.FStorage = " + manager!!.getPreferences()?.let {
                                JsonUtil.preferencesToJson(it)
                            }
                        )
                    }
                    isFirst = false
                } else {
                    manager = BMCManager
                    manager!!.setSecondaryWebView(null)
                    manager!!.setFragment(this)
                    manager!!.setPrimaryWebView(fWebView)
                    if (fWebView!!.isLoaded()) {
                        AppLog.info(
                            TAG,
                            "================================== javascript:bizMOB.FStorage = " + manager!!.getPreferences()?.let {
                                JsonUtil.preferencesToJson(it)
                            }
                        )
                        AppUtil.evaluateJavascript(
                            fWebView,
                            "javascript:bizMOB.FStorage = " + manager!!.getPreferences()?.let {
                                JsonUtil.preferencesToJson(it)
                            }
                        )
                        AppUtil.evaluateJavascript(
                            fWebView,
                            "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"
                        )
                        AppLog.debug(
                            TAG,
                            "javascript:bizMOBCore.EventManager.responser({eventname:'onResume'}, {message:{}});"
                        )
                    }
                }
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Read by onActivityCreated. Changing the flag has effect only before that call.
     */
    protected fun isNeedToBlockLogic(): Boolean {
        return needToBlockLogic
    }

    /**
     * Set this before onActivityCreated runs, for example from a subclass constructor or onCreate,
     * to stop the fragment from building and loading its WebView.
     */
    protected fun setNeedToBlockLogic(needToBlockLogic: Boolean) {
        this.needToBlockLogic = needToBlockLogic
    }
}
