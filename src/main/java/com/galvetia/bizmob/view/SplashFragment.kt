/*
 * Runs the app's start-up sequence behind a web-based splash screen and then hands over to the
 * launcher fragment. onCreateView stores the host activity and inflates the layout, and
 * initWebView loads the splash page and decides whether a permission guide page is shown first.
 * From there each step calls the next one directly or from a native-call callback: permissions,
 * config, rooting check, app hash check, device registration or update check, forced-update check,
 * content integrity, notice, crypto key share, and finally showMainFragment. Failures replace the
 * splash with local error, update or dialog pages. Those pages call back into the fragment through
 * the "Android" JavaScript bridge.
 */
package com.galvetia.bizmob.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay

import java.io.File

import app.config.AppConfig
import app.config.AppConfigReader
import app.fragment.BmcFragment
import app.file.FileUtil
import app.log.AppLog
import app.resource2.ImageLoader
import app.resource2.ResourceIds
import app.sqlite.SqliteInterface

import com.galvetia.bizmob.burgerking.SlideFragmentActivity
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginExecutor
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.DeviceRegistHelper
import com.galvetia.bizmob.core.util.JsonUtil
import com.galvetia.bizmob.core.util.PermissionHelper
import com.galvetia.bizmob.core.view.deviceregist.DeviceRegistActivity
import com.galvetia.bizmob.core.view.networksetting.NetworkSettingActivity
import com.galvetia.bizmob.plugin.base.ContentsIntegrityPlugin

import json.*
import json.JsonArray
import json.JsonException
import json.JsonObject2

/**
 * Splash 화면을 구현한다
 */
class SplashFragment : BmcFragment() {

    /**
     * Host activity, assigned in onCreateView; nearly every method dereferences it, so none of
     * them may run before the view is created.
     */
    lateinit var mActivity: SlideFragmentActivity
    /**
     * Only ever cleared, by dispatchWindowTouch just before the network settings screen opens.
     */
    private var touchHandler: Handler? = null
    private var touchRunnable: Runnable? = null
    /**
     * Stops the three-finger gesture from opening the network settings screen twice; reset when
     * request code 23254 comes back in onActivityResult.
     */
    private var touched: Boolean = false

    /**
     * Permission lists live in the companion object, so one value is shared by every instance and
     * outlives a recreated fragment. When requiredPermissions is null the required step is
     * skipped.
     */
    companion object{
        /**
         * The three request codes differ so that onRequestPermissionsResult and onActivityResult
         * can route each result to the right step.
         */
        private const val REQUEST_CODE_DEVICE_REGIST = 1020
        private const val REQ_CODE_PERMISSION_REQUIRED = 123
        private const val REQ_CODE_PERMISSION_OPTIONAL = 4441
        private var requiredPermissions: Array<String>? = null
        private var optionalPermissions: Array<String>? = null
        /**
         * Must be called before the permission step runs to have any effect; a null list makes
         * requestOptionalPermissions skip straight to afterPermissionCheck.
         */
        fun setOptionalPermissions(permissions: Array<String>?) { optionalPermissions = permissions }
    }

    // splashlayout
    private var needToBlockLogic = false


    private val TAG: String = SplashFragment::class.java.simpleName
    /**
     * Root view inflated in onCreateView and returned to the fragment framework.
     */
    private var wrapper: View? = null
    var assetWebView: WebView? = null
    /**
     * Container that stacks the splash, permission, error and update WebViews. Calls on it are
     * null-safe, so if the "main" view is not found the WebViews are built but never shown.
     */
    private var layout: FrameLayout? = null
    /**
     * Kept in a field so that onRequestPermissionsResult can call showDeniedDialog on the same
     * helper that issued the request.
     */
    private var bmcRequiredPermission: PermissionHelper? = null
    private var bmcOptionalPermission: PermissionHelper? = null

    /**
     * Shows the splash page, banner and progress. It is destroyed and set to null when an error or
     * update page takes over, and after that setProgress and setProgressMessageText do nothing.
     */
    private var splashWebView: WebView? = null
    /**
     * Permission guide page; removed by removePermissionWebViewOnUi once the user agrees.
     */
    private var permissionWebView: WebView? = null
    /**
     * Config path handed to AppConfigReader.applyConfig at each point where settings are
     * (re)applied during start-up.
     */
    val APP_CONFIG: String = "bizMOB/app.config"
    /**
     * Set to false only when the wifi error page is chosen; no code here sets it back to true.
     */
    var showConfig = true

    /*************************************************************************
     *
     * WebView 관련 메소드
     *
     */

    /**
     * 권한 안내 페이지용 기본 WebViewClient
     */
    private class DefaultWebViewClient : WebViewClient() {

    }

    /**
     * 에러 발생 시 처리되어 있는 웹페이지 로딩
     * @param param
     */
    private fun showErrorPage(param: JsonObject2) {
        // The splash view is torn down first so the error page does not sit on top of a live
        // splash page that could still receive progress scripts.
        if(splashWebView != null) {
            try {
                splashWebView!!.visibility = View.GONE
                splashWebView!!.clearHistory()
                splashWebView!!.destroy()
                splashWebView = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A fresh WebView is created on every call, so showErrorPage must run on the UI thread;
        // showError is the entry point that ensures this.
        assetWebView = WebView(mActivity)
        // 배경을 투명하게 설정
        assetWebView!!.setBackgroundColor(0)
        // Exposes this fragment as window.Android, so the error page can call reload,
        // terminateApp, restartApp or openStore.
        assetWebView!!.addJavascriptInterface(this, "Android")
        layout?.addView(assetWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val launchPage: String
        var error_code = ""
        var error_text = ""

        // Missing keys leave both strings empty, and an empty code falls through to the generic
        // error page.
        if (param.has("error_code")) {
            error_code = param.getString("error_code")
        }

        if (param.has("error_text")) {
            error_text = param.getString("error_text")
        }

        // Page choice: "BSVP0001" whose error_text parses as a JSON object gives system_checking;
        // "BSVP0001" with plain text gives system_error; "NE0003" gives system_wifi; any other
        // code gives system_error.
        if (error_code == "BSVP0001") {
            launchPage = if (isValidJson(error_text)) {
                "file:///android_asset/common_pages/pages/system_checking.html"
            } else {
                "file:///android_asset/common_pages/pages/system_error.html"
            }
        } else if (error_code == "NE0003") {
            showConfig = false
            launchPage = "file:///android_asset/common_pages/pages/system_wifi.html"
        } else {
            launchPage = "file:///android_asset/common_pages/pages/system_error.html"
        }
        // The client receives the code, the fragment and the raw text, so the page it drives can
        // show details for the chosen error.
        assetWebView!!.setWebViewClient(AppInfoWebViewClient(error_code, this, error_text))
        val settings = assetWebView!!.settings
        settings.javaScriptEnabled = true
        assetWebView!!.loadUrl(launchPage)
    }



    /*************************************************************************
     *
     * Launcher Fragment 관련
     *
     */

    /**
     * java load page로 화면 호출
     */
    private fun showMainFragment() {
        // Uses the view's lifecycle so the coroutine is cancelled when the view is destroyed;
        // launchWhenResumed waits until the fragment is resumed before running the block.
        val ls = viewLifecycleOwner.lifecycleScope
        ls.launchWhenResumed {
            val timeout = AppConfig.SPLASH_TIMEOUT
            // Keeps the splash visible for SPLASH_TIMEOUT milliseconds; zero or a negative value
            // skips the wait.
            if (timeout > 0) delay(timeout.toLong())
            // The fragment may have been removed during the delay, and parentFragmentManager would
            // throw if it were used then.
            if(!isAdded) return@launchWhenResumed

            val context = mActivity.applicationContext
            // Fade-out animation looked up by name; setCustomAnimations below uses it as the exit
            // animation for this fragment only (enter and pop animations are 0).
            var id = ResourceIds.getResourceId(context, "anim", "anim_fade_out")
            // The fragment must have arguments, because bundle!! throws when it has none; the two
            // external keys are passed through unchanged to the launcher.
            val bundle = arguments

            val launcherFragment = LauncherFragment()
            // Fixed launch request: the launcher opens the "index" page in portrait and calls
            // "onReady", with empty data and dataKey.
            val extras = Bundle().apply {
                putString("orientation", "portrait")
                putString("page_name", "index")
                putString("callback", "onReady")
                putString("data", "")
                putString("dataKey", "")
                putString("external_callback", bundle!!.getString("external_callback"));
                putString("external_data", bundle.getString("external_data"));
            }
            launcherFragment.arguments = extras

            parentFragmentManager.beginTransaction().apply {
                setReorderingAllowed(true)
                setCustomAnimations(0, id, 0, 0)
                // Replaces whatever is in the "content_frame" container with the launcher, tagged
                // "center".
                replace(ResourceIds.getViewId(requireContext(), "content_frame"), launcherFragment, "center")
            }.apply {
                // If the activity has already saved its state, commit would throw
                // IllegalStateException, so the transaction is committed allowing state loss
                // instead.
                if (parentFragmentManager.isStateSaved) {
                    commitAllowingStateLoss()
                } else {
                    commit()
                }
            }
            // Swaps the last entry of BMCInit.fragmentList for the launcher so the list matches
            // the new screen; an empty list makes removeAt(-1) throw.
            BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size -1)
            BMCInit.addFragment(launcherFragment)
        }
    }

    /*************************************************************************
     *
     * Java script 로직 처리
     *
     */

    /**
     * JavascriptInterface: WebView에서 Java Method를 실행하기 위해서는 아래 annotation이 필요함
     * 업데이트 체크 재실행
     */
    @JavascriptInterface
    fun reload() {
        // Called from the error page's retry action. It restarts only from the update check, so
        // the permission, rooting and hash checks are not repeated.
        requestUpdate()
    }

    /**
     * 앱 종료
     */
    @JavascriptInterface
    fun terminateApp() {
        // Called from a local page to close the app through the activity's clearAndFinish.
        mActivity.clearAndFinish()
    }

    /**
     * 리스타트 실행
     */
    @JavascriptInterface
    fun restartApp() {
        // Sends {"param":{"kill_type":"restart"}} to the EXIT_APP native call; the callback
        // ignores the result.
        val request = JsonObject2()
        val param = JsonObject2()
        request.put("param", param)
        param.put("kill_type", "restart")

        BMCManager.executeNativeCall("EXIT_APP", request, object: PluginExecutor {
            override fun execute(
                pluginId: String?,
                resultType: String?,
                resultData: JsonObject2?
            ) {

            }

        })
    }

    /**
     * Store로 이동
     */
    @JavascriptInterface
    fun openStore(url: String) {
        // Opens the given URL with ACTION_VIEW and then finishes the activity. If no app can
        // handle the URI, startActivity throws and clearAndFinish is not reached.
        val uri = Uri.parse(url)
        var intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
        mActivity.clearAndFinish()
    }

    /**
     * 권한 안내 페이지에서 거부 시 종료
     */
    @JavascriptInterface
    fun permissionDenied() {
        // Called by the permission guide page when the user declines; the activity closes and
        // start-up stops.
        super.closeActivity()
    }

    /**
     * 권한 안내 페이지에서 동의 시 권한 요청
     */
    @JavascriptInterface
    fun permissionGranted() {
        // JavaScript interface methods run on a WebView background thread, so the guide page is
        // removed on the UI thread while the rest of this method continues on the calling thread.
        mActivity.runOnUiThread { removePermissionWebViewOnUi() }
        val preferences = mActivity.getSharedPreferences("permission", Context.MODE_PRIVATE)
        // The "displayed" counter goes up by one on every call, and requestOptionalPermissions
        // asks for optional permissions only when it is exactly 1. First launch: 0 becomes 1, so
        // optional permissions are asked. A later launch reaches here from initWebView with 1,
        // which becomes 2, so the optional step is skipped.
        val displayed = preferences.getInt("displayed", 0)

        val saveData: Int = displayed + 1

        val permissionPref = preferences.edit()
        permissionPref.putInt("displayed", saveData)
        permissionPref.apply()
        requestRequiredPermissions()
    }

    /*************************************************************************
     *
     * 권한 요청
     *
     */
    private fun requestRequiredPermissions() {
        // With no required list the flow moves straight to the optional step.
        if(requiredPermissions == null) {
            requestOptionalPermissions()
        } else {
            // A copy of the shared array is spread into the builder's vararg.
            var permission = requiredPermissions!!.copyOf()
            val builder: PermissionHelper.Builder = PermissionHelper.Builder(mActivity, REQ_CODE_PERMISSION_REQUIRED, *permission)
            builder.setFragment(this)
            builder.setDeniedMessage(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_required_permission_guide")))
            bmcRequiredPermission = builder.build()

            // When checkPermissions returns true the flow goes on at once. Otherwise it resumes in
            // onRequestPermissionsResult under REQ_CODE_PERMISSION_REQUIRED.
            if(bmcRequiredPermission!!.checkPermissions()) {
                requestOptionalPermissions()
            }
        }
    }

    /**
     * Optional 권한 요청
     */
    private fun requestOptionalPermissions() {
        val preferences = mActivity.getSharedPreferences("permission", Context.MODE_PRIVATE)
        val displayed = preferences.getInt("displayed", 0)

        // Optional permissions are requested only on the run where the counter is 1; in every
        // other case, or with no list set, the permission phase ends here.
        if(displayed != 1 || optionalPermissions == null) {
            afterPermissionCheck()
        } else {
            var permission  = optionalPermissions!!.copyOf()
            val builder: PermissionHelper.Builder = PermissionHelper.Builder(mActivity, REQ_CODE_PERMISSION_OPTIONAL, *permission)
            builder.setFragment(this)
            builder.setPositiveButtonText(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_ok")))
            // Pressing the dialog's OK button also ends the permission phase, so the flow
            // continues whether or not the user grants anything.
            builder.setPositiveButtonListener{ dialog, which ->
                afterPermissionCheck()
            }

            bmcOptionalPermission = builder.build()
            // Same pattern as the required step: an immediate true continues here, otherwise
            // onRequestPermissionsResult continues under REQ_CODE_PERMISSION_OPTIONAL.
            if (bmcOptionalPermission!!.checkPermissions()) {
                afterPermissionCheck()
            }
        }
    }

    /**
     * 권한 확인이 끝난 후 설정을 적용하고 루팅 체크를 시작한다
     */
    private fun afterPermissionCheck() {
        AppLog.debug(TAG, "afterPermissionCheck")

        // Storage must already exist; a null value throws here.
        val storage = BMCManager.getStorage()!!

        val serviceType = storage.serviceType
        // Service type "3" must apply the config successfully to continue. If applying fails, the
        // "NE0003" code opens the wifi error page.
        val webServiceType = "3"

        val isWebServiceType = serviceType == webServiceType

        if (isWebServiceType) {
            if (AppConfigReader.applyConfig(mActivity, APP_CONFIG)) {
                checkRooted()
            } else {
                val param = JsonObject2()
                param.put("error_code", "NE0003")
                showError(param)
            }
        } else {
            // For other service types the "tester" preference decides: non-testers register this
            // fragment and apply the config, testers keep whatever is already applied. Both go on
            // to the rooting check.
            val preferences = mActivity.getSharedPreferences("tester", Context.MODE_PRIVATE)
            val isAppTester = preferences.getBoolean("isAppTester", false)

            if (!isAppTester) {
                BMCManager.setFragment(this)
                BMCManager.setPrimaryWebView(null)
                AppConfigReader.applyConfig(mActivity, APP_CONFIG)
            }

            checkRooted()
        }
    }

    /**
     * Must run on the UI thread. It does nothing if the guide page is already gone, so repeated
     * grants are harmless.
     */
    private fun removePermissionWebViewOnUi(){
        if(permissionWebView != null) {
            permissionWebView!!.visibility = View.GONE
            permissionWebView!!.clearHistory()
            permissionWebView!!.destroy()
            layout?.removeView(permissionWebView)
            permissionWebView = null
        }
    }

    /**
     * Loads the local permission guide, whose buttons reach permissionGranted or permissionDenied
     * through the "Android" bridge.
     */
    private fun showPermissionWebView() {
        permissionWebView = WebView(mActivity)
        // 배경을 투명하게 설정
        permissionWebView!!.setBackgroundColor(0)
        permissionWebView!!.setWebViewClient(DefaultWebViewClient())
        val settings = permissionWebView!!.settings
        settings.javaScriptEnabled = true
        permissionWebView!!.addJavascriptInterface(this, "Android")
        permissionWebView!!.loadUrl("file:///android_asset/common_pages/pages/permission.html")
        layout?.addView(permissionWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * 모든 권한이 부여되어 있는지 확인
     */
    private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        // A null context or an empty permission list makes this return true; otherwise it returns
        // false at the first permission that is not granted.
        if (context != null) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }

        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        AppLog.debug(TAG, "requestCode = $requestCode , permission = $permissions , grantResults = $grantResults")

        // Only the two request codes issued by this fragment are handled; any other code goes to
        // the superclass.
        when (requestCode) {
            REQ_CODE_PERMISSION_REQUIRED -> {
                // Collects the permissions whose result is not PERMISSION_GRANTED, pairing each
                // grantResults index with the same index in permissions.
                val deniedPermissions = ArrayList<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[i])
                    }
                }

                // Any denial shows the helper's denied dialog, and start-up does not continue from
                // here. When everything is granted the flow moves to the optional step.
                if (deniedPermissions.size > 0) {
                    bmcRequiredPermission!!.showDeniedDialog()
                } else {
                    requestOptionalPermissions()
                }
            }
            // The optional result always continues, whatever the user chose.
            REQ_CODE_PERMISSION_OPTIONAL -> {
                afterPermissionCheck()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Activity 결과 처리
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        AppLog.debug(TAG, "onActivityResult called = requestCode = $requestCode")

        when (requestCode) {
            // 권한 요청에 대해 다시 권한 요청창 호출
            REQ_CODE_PERMISSION_REQUIRED -> {
                // Rebuilds the helper, this time with a denied title as well, and checks again.
                // When requiredPermissions is null this branch runs nothing.
                if(requiredPermissions != null) {
                    val permissions = requiredPermissions!!.copyOf()
                    val builder = PermissionHelper.Builder(mActivity, REQ_CODE_PERMISSION_REQUIRED, *permissions)
                    builder.setFragment(this)
                    builder.setDeniedTitle(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_permission_warning")))
                    builder.setDeniedMessage(mActivity.getString(ResourceIds.getStringId(mActivity, "txt_required_permission_guide")))
                    bmcRequiredPermission = builder.build()

                    if(bmcRequiredPermission!!.checkPermissions()) {
                        requestOptionalPermissions()
                    }
                }
            }
            REQ_CODE_PERMISSION_OPTIONAL -> {
                afterPermissionCheck()
            }
            // Device 등록 끝난 후 activity callback
            REQUEST_CODE_DEVICE_REGIST -> {
                // serviceType must be numeric; toInt throws NumberFormatException otherwise.
                val storage = BMCManager.getStorage()!!
                val intServiceType = storage.serviceType!!.toInt()
                // After a successful registration this takes the same branches as doUpdateCheck. A
                // cancelled registration finishes the activity, and any other result code does
                // nothing.
                if (resultCode == Activity.RESULT_OK) {
                    if (intServiceType == 1) {
                        requestUpdate()
                    } else {
                        val appConfig = AppConfig.getInstance(mActivity)!!
                        ImageLoader.setExternalResourceUrl(appConfig.basePath + "/")
                        AppConfigReader.applyConfig(mActivity, APP_CONFIG)

                        if (AppConfig.CHECK_CONTENTS_INTEGRITY) {
                            checkContentsIntegrity(JsonObject2())
                        } else {
                            mActivity.runOnUiThread { checkNotice() }
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    mActivity.finish()
                }
            }
            // 네트워크 설정 화면 결과
            23254 -> {

                    // Re-arms the three-finger gesture however the network settings screen was
                    // closed.
                    touched = false

                    // Acts only on RESULT_OK with a "type" extra. "exit" or "kill" sends kill_type
                    // "exit", "restart" or "refresh" sends kill_type "restart", and other types
                    // are ignored. The result intent must be non-null here.
                    if (resultCode == Activity.RESULT_OK) {
                        val type = intent!!.getStringExtra("type")

                        if (type != null) {
                            when (type) {
                                "exit", "kill" -> try {
                                    val request = JsonObject2()
                                    val param = JsonObject2()
                                    request.put("param", param)
                                    param.put("kill_type", "exit")

                                    BMCManager.executeNativeCall("EXIT_APP", request, object: PluginExecutor {
                                        override fun execute(
                                            pluginId: String?,
                                            resultType: String?,
                                            resultData: JsonObject2?
                                        ) {

                                        }

                                    })

                                } catch (e: JsonException) {
                                    e.printStackTrace()
                                }

                                "restart", "refresh" -> try {
                                    val request = JsonObject2()
                                    val param = JsonObject2()
                                    request.put("param", param)
                                    param.put("kill_type", "restart")

                                    BMCManager.executeNativeCall("EXIT_APP", request, object: PluginExecutor {
                                        override fun execute(
                                            pluginId: String?,
                                            resultType: String?,
                                            resultData: JsonObject2?
                                        ) {

                                        }

                                    })

                                } catch (e: JsonException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
            }
        }
    }

    /************************************************************************************
     * 체크 프로세스(checkRooted, checkAppHash)
     */

    /**
     * 루팅 체크
     */
    private fun checkRooted() {
        AppLog.debug(TAG, "checkRooted")
        // Registers this fragment with BMCManager and clears its primary WebView before the native
        // call; each check step does the same before it calls BMCManager.
        BMCManager.setFragment(this)
        BMCManager.setPrimaryWebView(null)
        if(AppConfig.CHECK_ROOTED) {
            try {
                AppLog.debug(TAG, "디바이스 루팅 체크 시작.")

                // Request shape: {"id":"CHECK_ROOTED","param":{"callback":""}}.
                val c = JsonObject2()
                val c1 = JsonObject2()
                c1.put("callback", "")
                c.put("id", "CHECK_ROOTED")
                c.put("param", c1)

                BMCManager.executeNativeCall("CHECK_ROOTED", c, object: PluginExecutor {
                    override fun execute(
                        pluginId: String?,
                        resultType: String?,
                        resultData: JsonObject2?
                    ) {
                        AppLog.debug(TAG, "[RESPONSE] RootingCheckPlugin, resultCallback() , result = ${resultData}")
                        // When resultData is null or has no "result" key, nothing further runs and
                        // the splash stays on screen.
                        if(resultData != null) {
                            try {
                                if(resultData.has("result")) {
                                    val rooted = resultData.getBoolean("result")
                                    // Not rooted continues to the hash check. Rooted shows a
                                    // blocking dialog with an empty title, whose OK button
                                    // finishes the activity.
                                    if (!rooted) {
                                        checkAppHash()
                                    } else {
                                        val errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "txt_rooting_detected"))
                                        showDialogOnUiThread(errorMessage!!, "")
                                    }
                                }
                            } catch (e: JsonException) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
            } catch (e: JsonException) {
                e.printStackTrace()
            }

        } else {
            checkAppHash()
        }
    }

    /**
     * App Hash 체크
     */
    private fun checkAppHash() {
        AppLog.debug(TAG, "appHashCheck")
        BMCManager.setFragment(this)
        BMCManager.setPrimaryWebView(null)
        // With CHECK_APP_HASH off the step is skipped and the update check runs directly.
        if (AppConfig.CHECK_APP_HASH) {
            try {
                AppLog.debug(TAG, "앱위변조 체크, 앱위변조 체크 전문 통신 (ZZ0008) 시작.")
                val c = JsonObject2()
                val c1 = JsonObject2()
                c1.put("callback", "")
                c.put("id", "APP_HASH_CHECK")
                c.put("param", c1)

                BMCManager.executeNativeCall("APP_HASH_CHECK", c, object: PluginExecutor {
                    override fun execute(
                        pluginId: String?,
                        resultType: String?,
                        resultData: JsonObject2?
                    ) {
                        AppLog.debug(TAG, "[RESPONSE] AppHashCheckPlugin, resultCallback() , result = ${resultData}")
                        if(resultData != null) {
                            try {
                                if(resultData.has("result")) {
                                    val result = resultData.getBoolean("result")
                                    // A true result continues to doUpdateCheck. A false result
                                    // shows the server's error_text in a dialog titled "ERROR";
                                    // getString must return a value, or errorMessage!! throws.
                                    if (result) {
                                        doUpdateCheck()
                                    } else {
                                        val errorMessage = resultData.getString("error_text")
                                        showDialogOnUiThread(errorMessage!!, "ERROR")
                                    }
                                }
                            } catch (e: JsonException) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
            } catch (e: JsonException) {
                e.printStackTrace()
            }
        } else {
            doUpdateCheck()
        }
    }

    /**
     * 단말 등록 여부 확인 후 업데이트 체크
     */
    private fun doUpdateCheck(){
        AppLog.debug(TAG, "doUpdateCheck")
        val storage = BMCManager.getStorage()!!
        val serviceType = storage.serviceType
        // Both storage and serviceType must be non-null, and serviceType must be numeric.
        val intServiceType = serviceType!!.toInt()
        val deviceRegistMode = BMCManager.getStorage()!!.deviceRegistMode
        if (BMCInit.BUILD_MODE == "dev") {
            // An unregistered device with registration mode on opens DeviceRegistActivity;
            // start-up resumes in onActivityResult under REQUEST_CODE_DEVICE_REGIST.
            if (!DeviceRegistHelper.isDeviceRegistered && deviceRegistMode) { // 단말등록
                startActivityForResult(Intent(mActivity, DeviceRegistActivity::class.java), REQUEST_CODE_DEVICE_REGIST)
            } else {
                // Service type 1 asks for a server update check. Any other type points ImageLoader
                // at basePath plus "/", applies the config, and then runs the integrity check or
                // the notice check.
                if (intServiceType == 1) {
                    requestUpdate()
                } else {
                    val appConfig = AppConfig.getInstance(mActivity)!!
                    ImageLoader.setExternalResourceUrl(appConfig.basePath + "/")
                    AppConfigReader.applyConfig(mActivity, APP_CONFIG)

                    if (AppConfig.CHECK_CONTENTS_INTEGRITY) {
                        checkContentsIntegrity(JsonObject2())
                    } else {
                        // checkNotice is posted to the UI thread because it can lead to
                        // showNotice, which builds views.
                        mActivity.runOnUiThread { checkNotice() }
                    }
                }
            }
        } else {
            // Same decision as the branch above, applied to every build mode other than "dev".
            if (!DeviceRegistHelper.isDeviceRegistered && deviceRegistMode) { // 단말등록
                startActivityForResult(Intent(mActivity, DeviceRegistActivity::class.java), REQUEST_CODE_DEVICE_REGIST)
            } else {
                if (intServiceType == 1) {
                    requestUpdate()
                } else {
                    val appConfig = AppConfig.getInstance(mActivity)!!
                    ImageLoader.setExternalResourceUrl(appConfig.basePath + "/")
                    AppConfigReader.applyConfig(mActivity, APP_CONFIG)

                    if (AppConfig.CHECK_CONTENTS_INTEGRITY) {
                        checkContentsIntegrity(JsonObject2())
                    } else {
                        mActivity.runOnUiThread { checkNotice() }
                    }
                }
            }
        }
    }

    /**
     * 업데이트 체크 요청
     */
    private fun requestUpdate() {
        try {
            BMCManager.setFragment(this)
            BMCManager.setPrimaryWebView(null)

            // Request shape: {"param":{"progress":{"provider":"web"}}}; the result arrives in
            // UpdateCallback.
            val request = JsonObject2()
            val param = JsonObject2()
            val progress = JsonObject2()
            progress.put("provider", "web")
            param.put("progress", progress)
            request.put("param", param)

            BMCManager.executeNativeCall("UPDATE", request, UpdateCallback())
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * An inner class, so the callback can reach the fragment's mActivity and the flow methods.
     */
    inner class UpdateCallback : PluginExecutor{
        override fun execute(pluginId: String?, resultType: String?, resultData: JsonObject2?) {
            AppLog.debug(TAG, "[RESPONSE] updateCallback, resultCallback(), result = " + resultData)
            try {
                val appConfig = AppConfig.getInstance(mActivity)!!
                val offlineMode = appConfig.offlineMode

                // A "result" key set to false means the update failed; no "result" key means
                // success with a body to inspect. A "result" key that is true falls through both
                // branches, and nothing further runs.
                if(resultData!!.has("result")) {
                    if(!resultData.getBoolean("result")) {
                        val error_msg = resultData.getString("error_text")
                        var error_code = ""

                        if(resultData.has("error_code")) {
                            error_code = resultData.getString("error_code")
                        }

                        // Outside offline mode a failure ends on the error page. In offline mode
                        // start-up goes on: the config is applied and the integrity or notice step
                        // runs.
                        if(!offlineMode) {
                            showError(resultData)
                        } else {
                            AppConfigReader.applyConfig(mActivity, APP_CONFIG)
                            if(AppConfig.CHECK_CONTENTS_INTEGRITY) {
                                checkContentsIntegrity(JsonObject2())
                            } else {
                                mActivity.runOnUiThread{checkNotice()}
                            }
                        }

                        AppLog.debug(TAG, "offline mode " + offlineMode)
                        AppLog.debug(TAG, "error_text : " + error_msg)
                    }
                } else {
                    AppLog.debug(TAG, "updateCallback 정상 수행")
                    AppConfigReader.applyConfig(mActivity, APP_CONFIG)
                    // A successful reply without a "body" is treated as a network error and shows
                    // the wifi page through "NE0003".
                    if(resultData.has("body")) {
                        val body = resultData.getJsonObject("body")
                        checkForcedUpdate(body!!, resultData)
                    } else {
                        val param = JsonObject2()
                        param.put("error_code", "NE0003")
                        showError(param)
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * UI 스레드에서 에러 페이지 표시
     */
    fun showError(param: JsonObject2) {
        // Safe to call from any thread, because showErrorPage is always posted to the UI thread.
        mActivity.runOnUiThread { showErrorPage(param) }
    }

    /**
     * 컨텐츠 무결성 체크 처리로직
     */
    private fun checkContentsIntegrity(c: JsonObject2?) {

        AppLog.debug(TAG, "컨텐츠 위변조 체크 시작.")
        // The check type defaults to "check". {"isMajorUpdated":true} gives "new",
        // {"update_type":"minor"} gives "update", and both keys together give "new", because a
        // major update wins. The argument must be non-null.
        var type = "check"
        try {
            // [!] major update -> isMajorUpdated, update type == minor -> update type
            var isMajorUpdated = false
            if (c!!.has("isMajorUpdated")) {
                isMajorUpdated = c.getBoolean("isMajorUpdated")
                if (isMajorUpdated) {
                    type = "new"
                }
            }

            if(c.has("update_type") && c.getString("update_type") == "minor" && !isMajorUpdated) {
                type = "update"
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        val c1 = JsonObject2()
        try {
            var iswebType = false
            val openHelper = SqliteInterface.getInstance()
            // Opens the "contentsList" database. If it fails to open, or the plugin's table is
            // missing, the type is forced to "new" whatever was derived above.
            val success = openHelper!!.openDatabase("contentsList")
            if (success) {
                val db = SqliteInterface.getInstance()!!.getDatabase()!!
                // Looks in sqlite_master for a table named after ContentsIntegrityPlugin's table;
                // any matching row means earlier integrity data exists.
                val cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + ContentsIntegrityPlugin.getTableName() + "'", null)
                if (cursor.count > 0) {
                    cursor.close()
                    iswebType = true
                }
                cursor.close()

                if (iswebType) {
                    AppLog.debug(TAG, "컨텐츠 위변조 체크, 기존 table 정보가 있습니다.")
                    c1.put("type", type)
                } else {
                    AppLog.debug(TAG, "컨텐츠 위변조 체크, 기존 table 정보가 없습니다.")
                    c1.put("type", "new")
                }
            } else {
                c1.put("type", "new")
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }

        try {
            AppLog.debug(TAG, "컨텐츠 위변조 체크, 시작.")
            val c2 = JsonObject2()
            c2.put("id", "CHECK_CONTENTS_INTEGRITY")
            c2.put("param", c1)

            // A true result goes on to the notice on the UI thread. A false result shows the
            // "txt_contents_modified" text in a blocking dialog that ends the app.
            BMCManager.executeNativeCall("CHECK_CONTENTS_INTEGRITY", c2, object: PluginExecutor {
                override fun execute(
                    pluginId: String?,
                    resultType: String?,
                    resultData: JsonObject2?
                ) {
                    AppLog.debug(TAG, "[RESPONSE] 컨텐츠 위변조 체크, resultCallback(), result = " + resultData)
                    try {
                        if(resultData!!.has("result")) {
                            val result = resultData.getBoolean("result")
                            if(result) {
                                mActivity.runOnUiThread{ checkNotice() }
                            } else {
                                val errorMessage = mActivity.getString(ResourceIds.getStringId(mActivity, "txt_contents_modified"))
                                showDialogOnUiThread(errorMessage!!, "ERROR")
                            }
                        }
                    } catch (e: JsonException) {
                        e.printStackTrace()
                    }
                }

            })
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**=========================
     * 필수 업데이트 체크
     * =========================
     */
    private fun checkForcedUpdate(body: JsonObject2, updateResult: JsonObject2?) {

        AppLog.debug(TAG, "강제 업데이트 체크")
        // Only a body whose b2c_flag is true and whose store_url is non-empty stops start-up for a
        // forced update; every other case continues to the integrity or notice step. A null
        // store_url throws at url!!.
        val b2cFlagChecked = body.has("b2c_flag")
        var isForcedUpdate = false
        if(b2cFlagChecked) {
            isForcedUpdate = body.getBoolean("b2c_flag")

            // 강제 업데이트 처리 시작
            if(isForcedUpdate) {
                // 스토어 url 추출
                val url: String? = body.getString("store_url")

                if(url!!.isNotEmpty()) {
                    // 업데이트 안내 페이지 로딩
                    mActivity.runOnUiThread({
                        // Runs on the UI thread because it destroys the splash view and creates or
                        // attaches WebViews.
                        if(splashWebView != null) {
                            try {
                                splashWebView!!.visibility = View.GONE
                                splashWebView!!.clearHistory()
                                splashWebView!!.destroy()
                                splashWebView = null
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // Reuses an existing error page WebView if there is one, instead of
                        // stacking a second one.
                        if (assetWebView == null) {
                            assetWebView = WebView(mActivity)
                        }

                        val settings = assetWebView!!.settings
                        settings.javaScriptEnabled = true
                        // StoreUrlWebViewClient receives the store URL, so the update page can
                        // lead the user on to openStore.
                        assetWebView!!.setWebViewClient(StoreUrlWebViewClient(this, url))
                        assetWebView!!.addJavascriptInterface(this, "Android")
                        // Attaches the view only when it has no parent, because adding a view that
                        // already has one throws IllegalStateException.
                        if (assetWebView!!.parent == null) layout?.addView(assetWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                        assetWebView!!.loadUrl("file:///android_asset/common_pages/pages/system_update.html")
                    })
                } else {
                    // 컨텐츠 무결성 체크
                    if(AppConfig.CHECK_CONTENTS_INTEGRITY) {
                        // The update result is passed on so the integrity check can derive its
                        // type from isMajorUpdated and update_type.
                        checkContentsIntegrity(updateResult)
                    } else {
                        mActivity.runOnUiThread{checkNotice()}
                    }
                }
            } else {
                // 컨텐츠 무결성 체크
                if(AppConfig.CHECK_CONTENTS_INTEGRITY) {
                    checkContentsIntegrity(updateResult)
                } else {
                    mActivity.runOnUiThread{checkNotice()}
                }
            }

        } else {
            // 컨텐츠 무결성 체크
            if(AppConfig.CHECK_CONTENTS_INTEGRITY) {
                checkContentsIntegrity(updateResult)
            } else {
                mActivity.runOnUiThread{checkNotice()}
            }
        }
    }

    /**
     * 공지사항 응답 body
     */
    private var bodyObj: JsonObject2? = null

    /**=========================
     * 공지사항(checkNotice)
     * BMCManager.executeNativeCall("REQUEST_TR", request, notice callback)
     * 콜백을 내부 익명 클래스로 구현
     *
     * =========================
     */
    private fun checkNotice() {
        AppLog.debug(TAG, "checkNotice")

        // With USE_NOTICE off the notice step is skipped and the key share runs directly.
        if (AppConfig.USE_NOTICE) {
            BMCManager.setFragment(this)
            BMCManager.setPrimaryWebView(null)

            try {
                AppLog.debug(TAG, "공지사항, 공지사항 전문 통신 (ZZ0007) 시작.")
                val request = JsonObject2()
                val param = JsonObject2()
                // The message is a header built for trcode "ZZ0007" with appKey added to the body.
                param.put("message", JsonUtil.addBodyString(JsonUtil.buildHeader(null, "ZZ0007", ""), "appKey", BMCManager.getStorage()!!.appKey))
                param.put("trcode", "ZZ0007")
                param.put("read_timeout", 10000)
                param.put("progress", true)
                request.put("param", param)
                BMCManager.executeNativeCall("REQUEST_TR", request, object : PluginExecutor{
                    override fun execute(
                        pluginId: String?,
                        resultType: String?,
                        resultData: JsonObject2?
                    ) {
                        // response
                        /**
                         * JsonObject2: {
                         *   "header": "",
                         *   "body": ""
                         * }
                         *
                         */
                        try {
                            // Every path except a notice that should be shown ends in
                            // requestCryptoKeyShare, including exceptions, so a notice failure
                            // never blocks start-up.
                            if (resultData!!.has("header")) {
                                val header = resultData.getJsonObject("header")
                                if (header.has("result")) {
                                    if (header.getBoolean("result") && resultData.has("body")) {
                                        bodyObj = resultData.getJsonObject("body")
                                        if (bodyObj!!.has("list")) {
                                            val listArray = bodyObj!!.getJsonArray("list")
                                            val listLength = listArray.length()
                                            if (listLength > 0) {
                                                // "AppShareArea" holds a JSON object keyed by
                                                // noticeId, whose entries carry the startDate and
                                                // endDate of the period in which that notice is not
                                                // shown.
                                                val storage = BMCManager.getPreferences()
                                                val data = storage!!.getString("AppShareArea", "{}")
                                                val jsonObject = JsonObject2(data.toString())
                                                AppLog.debug(TAG, "### FStorage, AppShareArea data = $data")
                                                // Looks for the first notice that is not in a skip
                                                // period. If notice A is skipped and notice B is
                                                // not, B's turn hands the whole body to
                                                // handleNoticeList and returns. If every notice is
                                                // skipped, the loop ends and the key share starts.
                                                for (i in 0 until listLength) {
                                                    val `object` = listArray.getJsonObject(i)
                                                    val noticeId = `object`.getString("noticeId")
                                                    // toDay must be present and numeric, or the
                                                    // exception path sends the flow to the key share.
                                                    val today = bodyObj!!.getString("toDay")!!.toLong()
                                                    if (jsonObject.has(noticeId)) {
                                                        AppLog.debug(TAG, "$noticeId notice Id와 일치하는 noticeId 있음")
                                                        val json = jsonObject.getJsonObject(noticeId)
                                                        val isSkipDay = isSkipDay(json, today)
                                                        if (isSkipDay) {
                                                            continue
                                                        } else {
                                                            AppLog.debug(TAG, "$noticeId notice Id는 skip date 구간에 포함 되지 않음")
                                                        }
                                                    } else {
                                                        AppLog.debug(TAG, "$noticeId notice Id와 일치하는 noticeId 없음")
                                                    }
                                                    handleNoticeList(bodyObj)
                                                    return
                                                }
                                                requestCryptoKeyShare()
                                            } else {
                                                requestCryptoKeyShare()
                                            }
                                        } else requestCryptoKeyShare()
                                    } else requestCryptoKeyShare()
                                } else {
                                    requestCryptoKeyShare()
                                }
                            } else {
                                requestCryptoKeyShare()
                            }
                        } catch (e: Exception) {
                            requestCryptoKeyShare()

                            e.printStackTrace()
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.debug(TAG, "공지사항, response::fail::$e")

                requestCryptoKeyShare()
            }
        } else {
            requestCryptoKeyShare()
        }
    }

    /**
     * The skip period includes both ends and is compared as whole numbers. With startDate 100,
     * endDate 200 and today 150 the result is true; with today 201 it is false. Missing keys fall
     * back to the fixed bounds below.
     */
    private fun isSkipDay(jsonObject: JsonObject2, today: Long): Boolean {
        val skipDateStart = if (jsonObject.has("startDate")) jsonObject.getString("startDate").toLong() else 20161121000000L
        val skipDateEnd: Long = if (jsonObject.has("endDate")) jsonObject.getString("endDate").toLong() else 20161123000000L
        val isSkipDay = skipDateStart <= today && today <= skipDateEnd
        AppLog.debug(TAG, "check skipDay($isSkipDay) = jsonObject =$jsonObject , today = $today")
        return isSkipDay
    }

    /**
     * 그림형태 공지사항 처리로직
     */
    private fun handleNoticeList(jsonObject2: JsonObject2?) {
        val listArray = jsonObject2!!.getJsonArray("list")
        AppLog.debug(TAG, "공지사항, showNotification() 진입, listArray = $listArray")

        val imageNoticeCheckList = ArrayList<JsonObject2>()
        val storage = BMCManager.getStorage()!!
        val serviceType = storage.serviceType
        var targetPath = ""
        // Maps the service type to the path type used by FileUtil.resolvePath: "2" assets, "3"
        // web, "4" external, anything else internal.
        when (serviceType) {
            "2" -> targetPath = "assets"
            "3" -> targetPath = "web"
            "4" -> targetPath = "external"
            else -> targetPath = "internal"
        }

        try {
            val listLength = listArray.length()

            for (i in 0 until listLength) {
                val obj = listArray.getJsonObject(i)
                val imgUrl = if (obj.has("imgUrl")) obj.getString("imgUrl") else ""
                val imgUpdateDate = if (obj.has("imgUpdateDate")) obj.getString("imgUpdateDate") else ""
                val imgType = if (obj.has("imgType")) obj.getString("imgType") else "UPLOAD"
                val contentType = if (obj.has("contentType")) obj.getString("contentType") else "T"

                // A notice needs an image download only if it has an imgUrl, imgType is "UPLOAD"
                // (the default) and contentType is not "T". A missing contentType defaults to "T",
                // so such a notice is left out.
                if (!imgUrl.isNullOrEmpty() && imgType == "UPLOAD" && "T" != contentType) {
                    // 판별된 공지사항 목록 복사
                    val copy = JsonObject2()
                    copy.put("imgUrl", imgUrl)
                    copy.put("imgUpdateDate", imgUpdateDate)
                    copy.put("noticeId", obj.getString("noticeId"))

                    // Service types "2" and "3" never queue images, so for them the method goes
                    // straight to loadAppConfig.
                    if (serviceType != "2" && serviceType != "3") {
                        imageNoticeCheckList.add(copy)
                    }
                }
            }
        } catch (e1: JsonException) {
            e1.printStackTrace()
            AppLog.debug(TAG, "공지사항, showNotification(), JSONException 발생 error_text = ${e1.message}")

        }

        if (imageNoticeCheckList.size > 0) {
            try {
                val request = JsonObject2()
                val param = JsonObject2()
                // 다운로드 진행 표시 정보
                val progressData: JsonObject2 = JsonObject2()
                progressData.put("provider", "native")
                progressData.put("title", "다운중..")
                progressData.put("message", "공지이미지가 다운중입니다.")

                // 다운로드할 파일 목록
                val directoryArray = JsonArray()
                // Notice 개수 가져옴
                val imagesSize = imageNoticeCheckList.size

                // 전체 공지사항 목록
                val noticeListArray = jsonObject2.getJsonArray("list")
                val listLength = noticeListArray.length()

                val noticeIdArray = JsonArray()

                for (i in 0 until imagesSize) {
                    val `object` = imageNoticeCheckList[i]
                    val imgUrl = `object`.getString("imgUrl")
                    val imgUpdateDate = `object`.getString("imgUpdateDate")
                    val noticeId = `object`.getString("noticeId")
                    var saveImgName = noticeId
                    // Drops everything from the first "&" onward and takes the extension from the
                    // last dot, including the dot: "x/pic.png&v=3" gives "x/pic.png" and ".png".
                    var details = imgUrl!!.split("&".toRegex()).toTypedArray()
                    var removedQueryString = details[0]
                    val idx = removedQueryString.lastIndexOf(".")
                    val ext = removedQueryString.substring(idx, removedQueryString.length)
                    val target_type = targetPath
                    val external_resource_path_prefix = if (serviceType == "4") ImageLoader.EXTERNAL_RESOURCE_URL + "/" else ""
                    // The local file name is noticeId_imgUpdateDate plus the extension. For notice
                    // N1 with date 5 and ".png" this gives "N1_5.png"; service type "4" adds the
                    // external resource prefix in front.
                    val target_path = external_resource_path_prefix + "contents/bizMOB/notice/download/" + saveImgName + "_" + imgUpdateDate + ext
                    val targetFullPath = FileUtil.resolvePath(target_type, target_path)

                    // A missing file is queued for download with overwrite on. The folder is then
                    // scanned, and older images of the same notice are deleted: with imgUpdateDate
                    // 5, "N1_3.png" is deleted and "N1_7.png" is kept.
                    if (!FileUtil.fileExists(targetFullPath)) {
                        AppLog.debug(TAG, "공지사항 이미지, " + target_path + " 파일은 존재 하지 않습니다, 다운로드 항목에 추가 합니다.")
                        val obj = JsonObject2()
                        obj.put("uri", removedQueryString)
                        obj.put("file_id", 0)
                        obj.put("overwrite", true)
                        obj.put("target_path", target_path)
                        obj.put("target_path_type", target_type)
                        directoryArray.add(obj)

                        // Directory part of the resolved path, up to but not including the last
                        // "/".
                        val targetFullPath2 = targetFullPath.substring(0, targetFullPath.lastIndexOf("/"))
                        val directoryInfo = FileUtil.getDirectoryInfo(targetFullPath2)
                        val directoryInfoArray = directoryInfo.getJsonArray("directory_info")
                        val directoryLength = directoryInfoArray.length()

                        for (j in 0 until directoryLength) {
                            val obj2 = directoryInfoArray.getJsonObject(j)
                            val filePath = obj2.getString("file_path")
                            val isDirectory = obj2.getBoolean("is_directory")
                            if (!isDirectory) {
                                // 같은 공지의 이전 버전 이미지 삭제
                                var fullImageName = filePath!!.substring(filePath.lastIndexOf("/") + 1, filePath.length)
                                // Stored names are split on "_", so part 0 is the noticeId and
                                // part 1 holds the update date plus the extension.
                                var imgNameSplit = fullImageName.split("_".toRegex()).toTypedArray()
                                if (imgNameSplit.get(0) == noticeId) {
                                    val updateDate = imgNameSplit.get(1).substring(0, imgNameSplit.get(1).lastIndexOf(".")).toLong()
                                    if (updateDate < imgUpdateDate!!.toLong()) {
                                        val f = File(filePath)
                                        if (f.exists()) {
                                            FileUtil.deleteFile(f)
                                            AppLog.debug(TAG, "공지사항 이미지, 이전 버전을 삭제합니다. deleted file path = $filePath")
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        AppLog.debug(TAG, "공지사항 이미지, " + target_path + ", 파일은 이미 존재 합니다.")
                    }

                    // Records noticeId, date and extension for every image notice, whether or not
                    // it needed a download, so the name can be rebuilt below.
                    val noticeIdIamgeObject = JsonObject2()
                    noticeIdIamgeObject.put("noticeId", noticeId)
                    noticeIdIamgeObject.put("imageFileName", imgUpdateDate)
                    noticeIdIamgeObject.put("ext", ext)
                    noticeIdArray.add(noticeIdIamgeObject)
                }

                // Writes an imgName into every notice of the full list, using "" for notices
                // without an image, so the notice page can tell which entries have a local
                // picture.
                for (i in 0 until listLength) {
                    val obj = noticeListArray.getJsonObject(i)
                    val noticeId = obj.getString("noticeId")
                    val length = noticeIdArray.length()
                    var imgName = ""

                    for (j in 0 until length) {
                        val `object` = noticeIdArray.getJsonObject(j)
                        val noticeCheckID = `object`.getString("noticeId")
                        if (noticeCheckID == noticeId) {
                            val imgFileName = `object`.getString("imageFileName")
                            val ext = `object`.getString("ext")
                            imgName = "" + noticeCheckID + "" + "_" + imgFileName + "" + ext
                        }
                    }
                    obj.put("imgName", imgName)
                    noticeListArray.put(i, obj)
                }

                // Puts the annotated list back into bodyObj, which showNotice later passes to the
                // notice page.
                bodyObj!!.put("list", noticeListArray)

                // The download runs only when at least one file is queued. Its callback ignores
                // the result and always continues to loadAppConfig on the UI thread.
                if (directoryArray.length() > 0) {
                    AppLog.debug(TAG, "공지사항, 다운받을 이미지 파일이 존재합니다. 이미지를 다운로드 합니다. uri list = $directoryArray")
                    param.put("callback", "callback")
                    param.put("type", "full_list")
                    param.put("progress", progressData)
                    param.put("uri_list", directoryArray)
                    request.put("param", param)

                    BMCManager.executeNativeCall("DOWNLOAD_FILE", request, object: PluginExecutor {
                        override fun execute(
                            pluginId: String?,
                            resultType: String?,
                            resultData: JsonObject2?
                        ) {
                            mActivity.runOnUiThread { loadAppConfig() }
                        }
                    })
                } else {
                    AppLog.debug(TAG, "공지사항, 다운받을 이미지 파일이 존재하지 않습니다.")
                    // Called on the current thread; loadAppConfig posts the view work to the UI
                    // thread itself.
                    loadAppConfig()
                }

            } catch (e: JsonException) {
                e.printStackTrace()
            }
        } else {
            loadAppConfig()
        }
    }


    /**
     * Returns percent of the usable screen width or height, with a 25dp allowance (rounded up)
     * taken off heightPixels. Portrait at 1080x2400 with density 3 gives an allowance of 75, so
     * 90% gives width 972 and height 2325*90/100 = 2092. Any wh other than "width" or "height"
     * returns 0.
     */
    private fun getScreenSizePercent(wh: String, percent: Int): Int {

        var width = 0
        var height = 0

        val resources = mActivity.getResources()
        val configuration = resources.configuration
        val display = mActivity.getWindowManager().getDefaultDisplay()

        var dm = DisplayMetrics()
        display.getMetrics(dm)

        val actionBarHeight = Math.ceil(25.0 * mActivity.resources.displayMetrics.density).toInt()

        // portrait
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = dm.widthPixels
            height = dm.heightPixels - actionBarHeight
        } else {
            // Outside portrait the two values are swapped, so width comes from heightPixels minus
            // the allowance and height from widthPixels.
            width = dm.heightPixels - actionBarHeight
            height = dm.widthPixels
        }

        if ("width" == wh) {
            return width * percent / 100
        } else if ("height" == wh) {
            return height * percent / 100
        }

        return 0
    }

    /**
     * 설정 파일 적용 후 화면 크기 계산
     */
    private fun loadAppConfig() {
        // Applies the config again before measuring, then posts the notice popup sized at 90% of
        // the screen to the UI thread.
        AppConfigReader.applyConfig(mActivity, APP_CONFIG)

        val frameWidth = getScreenSizePercent("width", 90)
        val frameHeight = getScreenSizePercent("height", 90)
        mActivity.runOnUiThread { showNotice(frameWidth, frameHeight) }
    }

    /**
     * 공지사항 팝업 (화면의 90%): notice page with the list and the folder of its downloaded
     * images; start-up goes on beneath it.
     */
    private fun showNotice(frameWidth: Int, frameHeight: Int) {
        // Chooses the same download folder handleNoticeList wrote to: external under the resource
        // URL for service type "4", internal otherwise.
        val imageDir = if (BMCManager.getStorage()!!.serviceType == "4") FileUtil.resolvePath("external", ImageLoader.EXTERNAL_RESOURCE_URL + "/contents/bizMOB/notice/download/")
            else FileUtil.resolvePath("internal", "contents/bizMOB/notice/download/")
        val noticeWebView = WebView(mActivity)
        noticeWebView.settings.javaScriptEnabled = true
        noticeWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Once the page has loaded, it calls setNotice with the notice body and the image
                // folder as a quoted file URL; JSONObject.quote escapes the path for the script.
                AppUtil.evaluateJavascript(view, "javascript:setNotice(${bodyObj}, ${org.json.JSONObject.quote("file://$imageDir")});")
            }
        })
        noticeWebView.loadUrl("file:///android_asset/common_pages/pages/notice.html")
        // The dialog is shown and start-up goes on at once with the key share, so the launcher
        // replaces the splash beneath the open notice.
        android.app.Dialog(mActivity).apply { setContentView(noticeWebView, ViewGroup.LayoutParams(frameWidth, frameHeight)) }.show()
        requestCryptoKeyShare()
    }


    /**
     * 공지사항 체크가 끝난 후 암호화 키 쉐어용 전문(BM4001) 시작
     */
    private fun requestCryptoKeyShare() {
        // With encrypted communication off, the key share is skipped and the main fragment is
        // shown directly.
        if (AppConfig.USE_ENCRYPTED_COMM) {
            val request = JsonObject2()
            val param = JsonObject2()
            param.put("trcode", "BM4001")
            request.put("param", param)

            BMCManager.executeNativeCall("CRYPTO_KEY_SHARE", request, object : PluginExecutor {
                override fun execute(pluginId: String?, resultType: String?, resultData: JsonObject2?) {
                    // Only a header whose "result" is true continues. Otherwise the error page
                    // gets the header when there is one, or the whole reply, and reads error_code
                    // and error_text from it.
                    if (resultData!!.has("header") && resultData.getJsonObject("header").getBoolean("result")) {
                        showMainFragment()
                    } else {
                        showError(if (resultData.has("header")) resultData.getJsonObject("header") else resultData)
                    }
                }
            })
        } else {
            showMainFragment()
        }
    }

    /**=========================
     * Splash Web Load Html(배너 처리)
     * =========================
     */
    private fun loadBannerImage() {
        // Requests the banner for the splash page each time that page finishes loading; the reply
        // never changes the start-up flow.
        BMCManager.setFragment(this)
        val request = JsonObject2()
        val param = JsonObject2()
        val message = JsonObject2()
        // Builds a header with trcode "BKR0101" and result true and an empty body as the request
        // message.
        val header = JsonObject2()
        header.put("trcode", "BKR0101")
        header.put("result", true)
        message.put("header", header)
        message.put("body", JsonObject2())
        param.put("message", message)
        param.put("trcode", "BKR0101")
        param.put("read_timeout", 10000)
        param.put("progress", false)
        request.put("param", param)

        BMCManager.executeNativeCall("REQUEST_TR", request, object:PluginExecutor{
            override fun execute(pluginId: String?, resultType: String?, resultData: JsonObject2?) {
                var imageUrl: String = ""
                // When the call fails, or has no imageUrlApp, an empty URL is still passed to
                // setBannerImage.
                if (resultData!!.has("header") && resultData.getJsonObject("header").getBoolean("result")) {
                    val body = resultData.getJsonObject("body")
                    if (body.has("imageUrlApp")) {
                        imageUrl = body.getString("imageUrlApp")
                    }
                }
                if(splashWebView != null) {
                    // The script is posted to the WebView's thread because the native callback may
                    // arrive on another thread; the null check skips it once the splash view is
                    // gone.
                    splashWebView!!.post {
                        AppUtil.evaluateJavascript(splashWebView, "javascript:setBannerImage('$imageUrl');")
                    }
                }
            }
        })
    }


    /**************************************************************************************
     *
     * WebView default callback 관련 메소드
     *
     */
    override fun initWebView() {
        Log.d(TAG, "onCreateContents")

        // needToBlockLogic is set when the fragment is recreated from saved state, and in that
        // case no WebView is created and start-up does not run again.
        if(!needToBlockLogic) {
            splashWebView = WebView(mActivity)
            // 배경을 투명하게 설정
            splashWebView!!.setBackgroundColor(Color.TRANSPARENT)
            splashWebView!!.setWebViewClient(object:WebViewClient(){
                override fun onPageFinished(view: WebView?, url: String?) {
                    // The banner request starts only after the splash page has loaded, so
                    // setBannerImage exists when the reply arrives.
                    loadBannerImage()
                    super.onPageFinished(view, url)
                }
            })
            val settings = splashWebView!!.settings
            settings.javaScriptEnabled = true
            splashWebView!!.loadUrl("file:///android_asset/common_pages/pages/splash.html")
            layout?.addView(splashWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Read before the permission decision; a value of 0 means the guide page has never
            // been accepted.
            val displayed = mActivity.getSharedPreferences("permission", Context.MODE_PRIVATE).getInt("displayed", 0)

            val intPermissions = requiredPermissions
            if(intPermissions != null) {
                // Missing required permissions always bring the guide page back, even if it was
                // accepted before.
                if(!hasPermissions(mActivity, *intPermissions)) {
                    showPermissionWebView()
                    return
                }
            }

            if(displayed == 0) {
                showPermissionWebView()
            } else {
                // When the guide was accepted earlier and required permissions are held, the flow
                // skips the page and continues as if the user agreed again, which also raises the
                // counter.
                permissionGranted()
            }
        } else {
            AppLog.debug(TAG, "needToBlockLogic, savedInstanceState is not null")

        }
    }

    /**
     * The callbacks from the base fragment are left empty because this screen handles native
     * results in its own PluginExecutor objects.
     */
    override fun executeCallback(callback: String, result: String) {

    }

    override fun dispatchCallback(pluginId: String?, result: String, resultData: String?) {

    }
    override fun handleUrl(view: WebView?, url: String?) {

    }

    /**
     * Forwards progress to the splash page's updateProgress; it does nothing once the splash view
     * has been destroyed.
     */
    override fun setProgress(progress: Int?) {
        if(splashWebView != null) {
            splashWebView!!.post {
                AppUtil.evaluateJavascript(splashWebView, "javascript:updateProgress($progress);")
            }
        }
    }

    /**
     * The text is placed inside single quotes in the script passed to updateProgressText.
     */
    override fun setProgressMessageText(text: String?) {
        if(splashWebView != null) {
            splashWebView!!.post {
                AppUtil.evaluateJavascript(splashWebView, "javascript:updateProgressText('$text');")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The host must be a SlideFragmentActivity; the cast throws otherwise.
        mActivity = requireActivity() as SlideFragmentActivity

        // A saved state means the fragment is being recreated, and initWebView then skips
        // start-up.
        if(savedInstanceState != null) {
            needToBlockLogic = true
        }

        val context = mActivity.getApplicationContext()
        val layoutId = ResourceIds.getLayoutId(context, "fragment_splash")
        // Inflated with no parent, and the framework attaches the returned root itself.
        wrapper = inflater.inflate(layoutId, null)
        // FrameLayout with the id "main" that receives every WebView this fragment creates.
        layout = wrapper?.findViewById<FrameLayout>(ResourceIds.getViewId(mActivity, "main"))

        return wrapper
    }

    /**
     * 세 손가락 터치 시 네트워크 설정 화면 호출
     */
    override fun dispatchWindowTouch(callback: Window.Callback?, event: MotionEvent?): Boolean {
        // The event must be non-null, because event!! throws otherwise.
        val pointerCount = event!!.pointerCount

        // Three fingers down, no settings screen already open, and a build mode other than
        // "release" open the network settings screen.
        if(pointerCount == 3 && !touched && BMCInit.BUILD_MODE != "release") {

            // Cancels any pending touch runnable before the screen opens.
            if(touchHandler != null) {
                if(touchRunnable != null) {
                    touchHandler!!.removeCallbacks(touchRunnable!!)
                    touchRunnable = null
                }

                touchHandler = null
            }

            touched = true

            try {
                val intent = Intent(mActivity, NetworkSettingActivity::class.java)
                // The result comes back to this fragment's onActivityResult under 23254, which
                // reads the chosen "type" and resets touched.
                mActivity.startActivityFromFragment(this, intent, 23254)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The event is always passed on to the window callback, so normal touch handling goes on
        // during the gesture.
        return callback!!.dispatchTouchEvent(event)
    }

    /*******************************************
     *
     * 공통 메소드
     *
     */
    private fun isValidJson(jsonValue: String): Boolean {
        // Returns true when the text parses as a JsonObject2 and false on any exception;
        // showErrorPage uses this to choose between the checking page and the error page.
        try {
            JsonObject2(jsonValue)
            return true
        } catch (ex: Exception) {
            return false
        }
    }

    /**
     * Blocking error dialog: it cannot be cancelled, and its only button finishes the activity, so
     * start-up ends here.
     */
    private fun showDialogOnUiThread(message: String, title: String) {
        mActivity.runOnUiThread {
            AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    mActivity.clearAndFinish()
                    dialog.dismiss()
                }.setCancelable(false).create().show()
        }
    }
}
