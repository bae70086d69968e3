/*
 * Hosts a stack of fragments kept in the shared BMCInit.fragmentList, treating its last element as
 * the visible page. pushFragment adds a fragment over the current one in the "content_frame"
 * container, and popFragment removes the top one with an exit animation and hands a callback name
 * and message to the page beneath. Extras arriving in onNewIntent route to a session-timeout
 * callback, to finishing, or to rebuilding the stack from the launcher fragment. attachBaseContext
 * wraps the context in the configured locale before onCreate runs, and onCreate records the
 * window's original bar state before applying the configured bar mode and inset padding.
 */
package com.galvetia.bizmob.core.view.fragment

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.PersistableBundle
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.core.view.WindowInsetsControllerCompat
import app.fragment.BmcFragment as BMCFragment

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.session.SessionObserver
import app.config.AppConfig
import app.log.AppLog
import path.AppPathProvider
import app.resource2.ImageHelper
import app.resource2.ResourceIds
import json.*
import json.JsonException
import json.JsonObject2

/**
 * pushFragment and dispatchToTopFragment read the last list element without a size check, so they
 * throw if BMCInit.fragmentList is empty.
 */
open class BMCFragmentActivity : FragmentActivity() {

    /**
     * Set after the first onStart, so the SessionObserver callback is installed once per instance
     * even though onStart runs on every return to the foreground.
     */
    private var isSessionObserverInstalled: Boolean = false
    /**
     * Built as a horizontal, determinate dialog with a 0 to 100 range, while progressDialog keeps
     * ProgressDialog's default style.
     */
    private var progressBar: Dialog? = null
    private var progressDialog: Dialog? = null
    @JvmField
    var originStatusBarColor: Int = 0
    @JvmField
    var originSystemUiVisibility: Int = 0
    @JvmField
    var originLayoutInDisplayCutoutMode: Int = 0

    /**
     * When true, attachBaseContext passes the base context on without locale wrapping.
     */
    private var skipAttachBaseLogic: Boolean = false

    private var progress: Int? = 0

    /**
     * Window state is captured before setStatusBarMode below changes it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        originStatusBarColor = window.statusBarColor
        originSystemUiVisibility = window.decorView.systemUiVisibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // layoutInDisplayCutoutMode exists only from API 28, so below that the field keeps 0.
            originLayoutInDisplayCutoutMode = window.attributes.layoutInDisplayCutoutMode
        }
        setStatusBarMode(AppConfig.STATUS_BAR_MODE, AppConfig.STATUS_BAR_LIGHT_MODE)
    }

    /**
     * Each dialog is built only while its field is null, so calls from every onStart after the
     * first change nothing; the getters below build the same dialogs on demand if called before
     * onStart.
     */
    fun initDialogs() {
        if (progressBar == null) {
            progressBar = ProgressDialog(this)
            (progressBar as ProgressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            (progressBar as ProgressDialog).setMessage(getString(ResourceIds.getStringId(this, "pleaseWait")))
            (progressBar as ProgressDialog).max = 100
            (progressBar as ProgressDialog).setCancelable(false)
            (progressBar as ProgressDialog).isIndeterminate = false
        }

        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            (progressDialog as ProgressDialog).setMessage(getString(ResourceIds.getStringId(this, "pleaseWait")))
            (progressDialog as ProgressDialog).setCancelable(false)
            (progressDialog as ProgressDialog).isIndeterminate = false
        }
    }

    fun getProgressBar(): Dialog {
        if (progressBar == null) {
            progressBar = ProgressDialog(this)
            (progressBar as ProgressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            (progressBar as ProgressDialog).setMessage(getString(ResourceIds.getStringId(this, "pleaseWait")))
            (progressBar as ProgressDialog).max = 100
            (progressBar as ProgressDialog).progress = 0
            (progressBar as ProgressDialog).setCancelable(false)
            (progressBar as ProgressDialog).isIndeterminate = false
        }
        return progressBar!!
    }

    fun getProgressDialog(): Dialog {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            (progressDialog as ProgressDialog).setMessage(getString(ResourceIds.getStringId(this, "pleaseWait")))
            (progressDialog as ProgressDialog).setCancelable(false)
            (progressDialog as ProgressDialog).isIndeterminate = false
        }
        return progressDialog!!
    }

    fun pushFragment(fragment: BMCFragment?, param: JsonObject2?) {
        val ft = supportFragmentManager.beginTransaction()

        // Read before the new fragment is appended, so this is the previous top page even if the
        // posted runnable runs later.
        val page = BMCInit.fragmentList[BMCInit.fragmentList.size - 1]
        runOnUiThread { page.onHiddenChanged(true) }

        // Add the fragment to the 'content_frame' container
        val mainContentFrame: Int = ResourceIds.getViewId(this, "content_frame")
        // A null fragment throws here, before the transaction is committed or the list changed.
        ft.add(mainContentFrame, fragment!!)
        ft.commitAllowingStateLoss()

        // The list is updated at once while the transaction commits asynchronously;
        // commitAllowingStateLoss lets the add go through even after the activity state has been
        // saved.
        BMCInit.fragmentList.add(fragment)
    }

    /**
     * An absent "callback" is passed on as an empty string, an absent "message" as an empty object.
     */
    fun popFragment(param: JsonObject2) {
        val ft = supportFragmentManager.beginTransaction()
        var callback = ""
        var message = "{}"
        try {
            if (param.has("callback")) {
                callback = param.getString("callback")
            }
            if (param.has("message")) {
                message = param.get("message").toString()
            }
            // Defaults to true; an "animation" value that is not a boolean is logged and leaves it
            // true.
            var animate = true
            if (param.has("animation")) {
                try {
                    animate = param.getBoolean("animation")
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
            }
            // Once "effect" is present, "animation" is ignored:
            // {"effect":"left","animation":false} still slides out to the left.
            if (!param.has("effect")) {
                if (animate) {
                    ft.setCustomAnimations(
                        ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                        ResourceIds.getResourceId(applicationContext, "anim", "zoom_exit"),
                    )
                }
            } else {
                try {
                    val effect = param.getString("effect")
                    // "none" and any unrecognised effect string leave the transaction without
                    // custom animations.
                    when (effect) {
                        "top" -> ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_top"),
                        )

                        "bottom" -> ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_bottom"),
                        )

                        "right" -> ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_right"),
                        )

                        "left" -> ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_slide_out_left"),
                        )

                        "fade" -> ft.setCustomAnimations(
                            ResourceIds.getResourceId(applicationContext, "anim", "hold"),
                            ResourceIds.getResourceId(applicationContext, "anim", "anim_fade_out"),
                        )

                        "none" -> {}
                    }
                } catch (e: JsonException) {
                    e.printStackTrace()
                }
            }
        } catch (e: JsonException) {
            e.printStackTrace()
            // A failure reading "callback" or "message" aborts before any fragment is removed.
            return
        }

        try {
            // With three fragments, index 2 is removed, index 1 is shown, made BMCManager's
            // current fragment and web view, and given the callback, then the list shrinks to two
            // so index 1 is the top.
            if (BMCInit.fragmentList.size > 1) {
                ft.remove(BMCInit.fragmentList[BMCInit.fragmentList.size - 1])
                ft.show(BMCInit.fragmentList[BMCInit.fragmentList.size - 2])
                ft.commitAllowingStateLoss()

                BMCManager.setFragment(BMCInit.fragmentList[BMCInit.fragmentList.size - 2])
                BMCManager.setPrimaryWebView(BMCInit.fragmentList[BMCInit.fragmentList.size - 2].fWebView)

                // curIdx is taken while the popped fragment is still in the list, so setCallback
                // must run before removeAt.
                val curIdx = BMCInit.fragmentList.size - 2
                BMCInit.fragmentList[curIdx].setCallback(callback, message)
                BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size - 1)

                // The index is evaluated when the runnable runs, against the list size at that
                // moment.
                runOnUiThread { BMCInit.fragmentList[BMCInit.fragmentList.size - 1].onHiddenChanged(false) }
                BMCInit.fragmentList[BMCInit.fragmentList.size - 1].applyOrientation()
            } else {
                // With one or no fragment there is nothing to reveal, so the activity is closed
                // instead of leaving an empty container.
                clearAndFinish()

                // The list was cleared above; only remove when something is left
                if (BMCInit.fragmentList.isNotEmpty()) {
                    BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size - 1)
                }
            }
        } catch (e: JsonException) {
            e.printStackTrace()
        }
    }

    /**
     * Open so subclasses can route touch events differently; by default the top fragment receives
     * them.
     */
    open fun dispatchToTopFragment(callback: Window.Callback?, event: MotionEvent?): Boolean {
        return BMCInit.fragmentList[BMCInit.fragmentList.size - 1].dispatchWindowTouch(callback, event)
    }

    /**
     * Reapplies the stored resource mode and log level, removes every fragment in one transaction,
     * then installs a fresh launcher instance created by reflection from
     * BMCInit.LAUNCHER_FRAGMENT.
     */
    fun resetToLauncher() {
        val config = BMCManager.getStorage()!!
        val resourceCode = config.getResourceCode()!!
        ImageHelper.applyMode(resourceCode.toInt())
        AppLog.refreshLogLevel()

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        // Removing from the end keeps each index valid while the list shrinks to empty.
        while (BMCInit.fragmentList.size >= 1) {
            ft.remove(BMCInit.fragmentList[BMCInit.fragmentList.size - 1])
            BMCInit.fragmentList.removeAt(BMCInit.fragmentList.size - 1)
        }

        var fragment: BMCFragment? = null
        try {
            fragment = BMCInit.LAUNCHER_FRAGMENT!!.newInstance() as BMCFragment
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        val intent = getIntent()
        val bundle = Bundle()
        // An undefined or square orientation falls back to "portrait", the same as portrait
        // itself.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bundle.putString("orientation", "landscape")
        } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bundle.putString("orientation", "portrait")
        } else {
            bundle.putString("orientation", "portrait")
        }
        bundle.putString("page_name", "index")
        bundle.putString("callback", "onReady")
        bundle.putString("data", "")
        bundle.putString("dataKey", "")
        // getIntent returns whatever onNewIntent last stored with setIntent, so the external
        // extras come from the intent that asked for the reset.
        bundle.putString("external_callback", intent.getStringExtra("external_callback"))
        bundle.putString("external_data", intent.getStringExtra("external_data"))
        fragment!!.arguments = bundle

        ft.add(ResourceIds.getViewId(this, "content_frame"), fragment, "center")
        // Unlike the push and pop paths, this uses commit(), which throws IllegalStateException if
        // called after the activity state has been saved.
        ft.commit()

        BMCInit.fragmentList.add(fragment)
    }

    /**
     * Empties the shared stack first, so code reading BMCInit.fragmentList after this point sees
     * no pages from the finishing activity.
     */
    fun clearAndFinish() {
        BMCInit.fragmentList.clear()
        finish()
    }

    override fun onStart() {
        super.onStart()
        if (!isSessionObserverInstalled) {
            SessionObserver.installCallback(this)
            isSessionObserverInstalled = true
        }

        initDialogs()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets resetToLauncher read this intent's extras through
        // getIntent.
        setIntent(intent)

        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            // session_timeout takes precedence; kill_type is checked only when it is absent or
            // false, and a missing kill_type reads as an empty string, which matches no branch.
            if (bundle.getBoolean("session_timeout", false)) {
                notifySessionTimeout()
            } else if (bundle.getString("kill_type", "") == "exit" ||
                bundle.getString("kill_type", "") == "kill"
            ) {
                clearAndFinish()
            } else if (bundle.getString("kill_type", "") == "restart" ||
                bundle.getString("kill_type", "") == "logout"
            ) {
                runOnUiThread { resetToLauncher() }
            } else if (bundle.getString("kill_type", "") == "refresh") {
            }
        }
    }

    /**
     * Sends {"sec": <SessionObserver time>} to the top fragment's onSessionTimeout; any exception,
     * including one from an empty list, is printed and swallowed.
     */
    fun notifySessionTimeout() {
        try {
            val timeoutParam = JsonObject2()
            timeoutParam.put("sec", SessionObserver.getTime())
            BMCInit.fragmentList[BMCInit.fragmentList.size - 1].executeCallback("onSessionTimeout", timeoutParam.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * attachBaseContext reads this flag once, when the activity is attached, so it must be set
     * before then, for example from a subclass field initialiser, to have any effect.
     */
    fun setDefaultLocaleList(set: Boolean) {
        setDefaultLocaleList = set
    }

    private var setDefaultLocaleList: Boolean = true

    /**
     * The view's top and bottom padding are set from the insets, and the insets are returned
     * reduced by the view's padding so they are not consumed again further down.
     */
    private fun applyInsetPadding(mode: String, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.isVisible(WindowInsetsCompat.Type.ime())
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())

        // FULL 과 DEFAULT 는 SAFE 상태로 활용
        val safeTop = if(mode.equals("EXTEND", true)) 0 else systemBars.top
        // While the keyboard is visible its height replaces the navigation bar: with an 800 px IME
        // and a 48 px bar, the bottom padding is 800.
        val safeBottom = if (ime) imeInsets.bottom else systemBars.bottom

        view.setPadding(view.paddingLeft, safeTop, view.paddingRight, safeBottom)

        return insets.inset(view.paddingLeft, safeTop, view.paddingRight, safeBottom)
    }

    /**
     * Modes match case-insensitively, and an unrecognised mode gets the DEFAULT bar style without
     * explicitly showing the status bar.
     */
    fun setStatusBarMode(mode: String, dark: Boolean){
        // Below API 30 the window is set to adjustResize, so the keyboard resizes the window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val backgroundStyle: SystemBarStyle
        if (mode.equals("DEFAULT", true)) {
            backgroundStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
            controller.show(WindowInsetsCompat.Type.statusBars())
        } else if (mode.equals("FULL", true)) {
            backgroundStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
            // Hidden bars reappear briefly on a swipe and then hide again.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else if (mode.equals("EXTEND", true)) {
            // dark = true picks SystemBarStyle.light, a light bar with dark icons; false picks
            // SystemBarStyle.dark with light icons.
            backgroundStyle = if(dark) SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT) else SystemBarStyle.dark(Color.TRANSPARENT)
            controller.show(WindowInsetsCompat.Type.statusBars())
        } else {
            backgroundStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        }

        // Content is drawn behind the system bars from here on, so the insets listener below is
        // what keeps it out from under them.
        enableEdgeToEdge(backgroundStyle)

        // The listener is attached to the window's root content view and runs again whenever the
        // insets change, for example when the keyboard opens.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(android.R.id.content)) { v: View, insets ->
            applyInsetPadding(mode, v, insets)
        }
    }

    /**
     * Runs before onCreate, so every resource lookup in this activity resolves against the locale
     * parsed from AppPathProvider.LOCALE.
     */
    protected override fun attachBaseContext(base: Context) {
        var base = base

        if (skipAttachBaseLogic) {
            super.attachBaseContext(base)
            return
        }

        val configuration = Configuration()
        val locale = AppUtil.parseLocale(AppPathProvider.LOCALE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale)

            // When the flag is on, the process default LocaleList is also replaced by a
            // single-entry list of this locale, which affects every later lookup in the process
            // that reads the default.
            if(setDefaultLocaleList){
                LocaleSetup.setup()

                val localeList = LocaleListFactory.create(arrayOf(locale))
                LocaleList.setDefault(localeList)
                configuration.setLocales(localeList)
            }

            base = base.createConfigurationContext(configuration)
        }
        else {
            // Before API 24 only the single locale can be set, and setDefaultLocaleList has no
            // effect.
            configuration.setLocale(locale)
            base = base.createConfigurationContext(configuration)
        }

        super.attachBaseContext(base)
    }
}
