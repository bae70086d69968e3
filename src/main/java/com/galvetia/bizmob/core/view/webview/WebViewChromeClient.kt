/*
 * Handles browser-side events of a ManagedWebView for its hosting activity. It turns script alert,
 * confirm and geolocation requests into dialogs, hands file inputs to the activity's chooser
 * launcher, moves full-screen video into a black overlay on the window's decor view, and copies
 * console messages into the app log. Full-screen state lives in mCustomView, mFullscreenContainer,
 * mCustomViewCallback and mOriginalOrientation. onShowCustomView fills these fields and
 * onHideCustomView clears them and restores the orientation, so the two calls must come in pairs.
 */
package com.galvetia.bizmob.core.view.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import app.log.AppLog

import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity

import java.util.Locale

import json.*
import json.JsonObject2

class WebViewChromeClient(private val activity: Activity, private val webView: ManagedWebView) : WebChromeClient() {
    /**
     * Non-null only while a full-screen view is on screen; both show and hide check it first.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: CustomViewCallback? = null
    /**
     * The orientation requested before full screen, restored when it ends.
     */
    private var mOriginalOrientation = 0
    private var mFullscreenContainer: FrameLayout? = null
    /**
     * Built on the first request and reused after that.
     */
    private var mVideoProgressView: View? = null
    private val MAX_QUOTA = (100 * 1024 * 1024).toLong()

    /**
     * Shared by the overlay and the video view, so both fill the whole decor view.
     */
    private val COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

    /**
     * Any earlier chooser still waiting is answered with null first, so no callback is left
     * pending. The new callback is then kept on the activity, where the launcher's result can
     * answer it. Only one openable document of any MIME type can be picked, and returning true
     * tells WebView the request is handled.
     */
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        if ((activity as BMCSlideFragmentActivity).fileCallback != null) {
            (activity as BMCSlideFragmentActivity).fileCallback!!.onReceiveValue(null)
        }

        (activity as BMCSlideFragmentActivity).fileCallback = filePathCallback

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        }
        val chooserIntent = Intent.createChooser(intent, "파일 선택")
        (activity as BMCSlideFragmentActivity).fileChooserLauncher.launch(chooserIntent)
        return true
    }

    /**
     * The page's script stays blocked until result is confirmed or cancelled, so every way out of
     * the dialog answers it.
     */
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        if (!activity.isFinishing ) {
            AlertDialog.Builder(activity).apply {
                setMessage(message)
                setTitle("Alert")
                setCancelable(true)
                setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                setOnCancelListener { result.cancel() }
                // Back confirms the alert; every other key is consumed
                setOnKeyListener { _, keyCode, _ ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        result.confirm()
                        // Returning false leaves the back key to the dialog's own handling, which
                        // closes it.
                        false
                    } else {
                        true
                    }
                }
                create()
                show()
            }
        }
        return true
    }

    /**
     * Builds the same dialog as alert, but adds a cancel button, so the page's confirm() returns
     * true only through OK.
     */
    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        if (!activity.isFinishing) {
            AlertDialog.Builder(activity).apply {
                setMessage(message)
                setTitle("Confirm")
                setCancelable(true)
                setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                setNegativeButton(android.R.string.cancel) { _, _ -> result.cancel() }
                setOnCancelListener { result.cancel() }
                // Back cancels the confirm; every other key is consumed
                setOnKeyListener { _, keyCode, _ ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        result.cancel()
                        false
                    } else {
                        true
                    }
                }
                create()
                show()
            }
        }
        return true
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        return super.onJsAlert(view, url, message, result)
    }

    /**
     * Every answer passes retain as false, so the choice covers only this request and the site is
     * asked again next time.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // The user decides for each site; leaving the dialog denies
        if (!activity.isFinishing) {
            AlertDialog.Builder(activity).apply {
                setMessage("$origin 에서 현재 위치를 사용하려고 합니다.")
                setPositiveButton(android.R.string.ok) { _, _ -> callback.invoke(origin, true, false) }
                setNegativeButton(android.R.string.cancel) { _, _ -> callback.invoke(origin, false, false) }
                setOnCancelListener { callback.invoke(origin, false, false) }
                create()
                show()
            }
        }
    }

    /**
     * A second request while one view is on screen is refused: its callback is told at once that
     * the view is hidden.
     */
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        if (mCustomView != null) {
            callback!!.onCustomViewHidden()
            return
        }

        // The current orientation is saved before landscape is forced, so onHideCustomView can
        // restore it.
        mOriginalOrientation = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        val decor = activity.window.decorView as FrameLayout

        // The video view is wrapped in a black container laid over the whole decor view, which
        // covers the activity's content.
        mFullscreenContainer = FullscreenContainer(activity)
        mFullscreenContainer!!.addView(view, COVER_SCREEN_PARAMS)
        decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS)
        mCustomView = view
        setFullscreen(true)
        mCustomViewCallback = callback
        super.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        if (mCustomView == null) return

        // setFullscreen runs while mCustomView is still set, so it can reset the view's system UI
        // flags before the reference is dropped.
        setFullscreen(false)
        val decor = activity.window.decorView as FrameLayout
        decor.removeView(mFullscreenContainer)
        mFullscreenContainer = null
        mCustomView = null
        mCustomViewCallback!!.onCustomViewHidden()
        activity.requestedOrientation = mOriginalOrientation
    }

    /**
     * Adds FLAG_FULLSCREEN with OR or removes it with a mask, leaving the other window flags
     * unchanged. Writing the attributes back makes the window apply the change.
     */
    private fun setFullscreen(enabled: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        val bits = WindowManager.LayoutParams.FLAG_FULLSCREEN
        if (enabled) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
            if (mCustomView != null) {
                mCustomView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
        win.attributes = winParams
    }

    /**
     * A blank 10 by 10 bitmap takes the place of WebView's default video poster.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    /**
     * Returns the same view on every call: a vertical LinearLayout, centred in its parent, that
     * holds a centred ProgressBar.
     */
    override fun getVideoLoadingProgressView(): View? {
        if (mVideoProgressView == null) {
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            layout.layoutParams = layoutParams
            val progressBar = ProgressBar(activity)
            val progressParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            progressParams.gravity = Gravity.CENTER
            progressBar.layoutParams = progressParams
            layout.addView(progressBar)
            mVideoProgressView = layout
        }
        return mVideoProgressView
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        var level = "";
        if (consoleMessage.messageLevel() === ConsoleMessage.MessageLevel.ERROR) {
            level = "E";
        } else if (consoleMessage.messageLevel() === ConsoleMessage.MessageLevel.LOG) {
            level = "L";
        } else if (consoleMessage.messageLevel() === ConsoleMessage.MessageLevel.TIP) {
            level = "T";
        } else if (consoleMessage.messageLevel() === ConsoleMessage.MessageLevel.WARNING) {
            level = "W";
        } else {
            level = "D";
        }

        if (AppLog.logging) {
            AppLog.logBuffer.append(AppLog.timestamp + " " + level + "/chromium: " + consoleMessage.message() + ", " + "source: " + consoleMessage.sourceId() + ", " + "line: (" + consoleMessage.lineNumber() + ")")
        }

        if (AppLog.isWriteFile) {
            // The file log gets a line only for levels listed in consoleLogLevel, and it prints
            // the level's enum name rather than the single letter; a level listed twice is written
            // twice.
            for (consoleMessageLevel in AppLog.consoleLogLevel) {
                if (consoleMessage.messageLevel() === consoleMessageLevel) {
                    AppLog.writeLog(AppLog.timestamp + " " + consoleMessage.messageLevel() + "/chromium: " + consoleMessage.message() + ", " + "source: " + consoleMessage.sourceId() + ", " + "line: (" + consoleMessage.lineNumber() + ")")
                }
            }
        }

        // The remote logger receives the lowercase letter, such as e for an error, next to the
        // full line.
        if (AppLog.logUtil != null) {
            val msgList = JsonObject2()
            msgList.put("log_level", level.lowercase(Locale.ROOT))
            msgList.put("log", AppLog.timestamp + " " + level + "/chromium: " + consoleMessage.message() + ", " + "source: " + consoleMessage.sourceId() + ", " + "line: (" + consoleMessage.lineNumber() + ")")
            AppLog.logUtil!!.send("log", msgList)
        }
        // WebChromeClient returns false by default, so WebView also handles the message in its
        // usual way.
        return super.onConsoleMessage(consoleMessage)
    }

    /* Black holder for full-screen video that swallows all touches */
    private class FullscreenContainer(ctx: Context) : FrameLayout(ctx) {
        init {
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black))
        }

        /**
         * Returning true claims every touch that reaches the container, even ones the video view
         * leaves unhandled, so nothing beneath it receives them.
         */
        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }
}
