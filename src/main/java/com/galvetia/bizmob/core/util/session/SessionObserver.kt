package com.galvetia.bizmob.core.util.session

import android.app.Activity
import android.content.Intent
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.view.fragment.BMCFragmentActivity

import java.util.Timer
import java.util.TimerTask

import app.log.AppLog

/**
 * 세션만료 등의 이유로 발생하는 세션연결을 감시하기 위함 객체
 *
 */
class SessionObserver private constructor() {

    companion object {
        private const val TAG = "SessionObserver"

        private val ID_ALARM_SESSION_TIMEOUT = 551245

        /**
         * 체크된 시간
         */
        @Volatile
        private var lastCheckTime: Long = 0

        /**
         * Single instance that holds savedContext for all companion calls.
         */
        private val observer = SessionObserver()

        /**
         * Session Time 설정 값을 보관한다.
         */
        private var time = 7200

        @Volatile
        private var timer: Timer? = null

        /**
         * Session Time Out 여부, 초기값 : False
         */
        @Volatile
        private var isSessionTimeouted = false

        private var IS_LOGOUT = true

        /**
         * This activity will be started when session is timeouted.
         */
        private val activity: Class<*> = BMCInit.LAUNCHER_ACTIVITY!!

        /**
         * Session Time 반환
         *
         * @return Session Time
         */
        fun getTime(): Int {
            return time
        }

        /**
         * Session Time을 설정한다.
         *
         * @param time Session Time Out 시간
         */
        fun setTime(time: Int) {
            // Takes seconds. Setting this to 0 or less stops new timers, and a running timer shows
            // no login screen.
            SessionObserver.time = time
        }

        /**
         * Session Time Out 발생시 Time Out 된 후 초기 상태로 값 재설정
         *
         * @param isSessionTimeouted time out 이 발생하였으면 True, 정상 상태이면 False 설정
         */
        fun setSessionTimeouted(isSessionTimeouted: Boolean) {
            SessionObserver.isSessionTimeouted = isSessionTimeouted
        }

        /**
         * Session Refresh
         *
         * @param context Activity Object
         */
        fun refresh(context: Activity) {
            observer.refreshSession(context)
        }

        /**
         * initialize session
         *
         * @param context Activity Object
         */
        fun installCallback(context: Activity) {
            // Throws ClassCastException unless the activity is a BMCFragmentActivity.
            val fragmentActivity = context as BMCFragmentActivity

            observer.refreshSession(context)
            observer.savedContext = context

            // Replace the callback
            val originalCallback = context.window
                    .callback
            // The wrapper forwards to the original callback, so window behaviour stays the same
            // apart from session refreshes.
            context.window.callback = SessionWindowCallback(
                    originalCallback, context, fragmentActivity
            )
        }

        private class SessionWindowCallback constructor(
                private val cb: Window.Callback,
                private val savedContext: Activity,
                private val fragmentActivity: BMCFragmentActivity) : Window.Callback {

            /**
             * Generic motion, key and touch events count as activity. Shortcut, trackball and
             * accessibility events do not.
             */
            override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
                observer.refreshSession(savedContext)
                return cb.dispatchGenericMotionEvent(event)
            }

            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                observer.refreshSession(savedContext)
                return cb.dispatchKeyEvent(event)
            }

            override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
                return cb.dispatchKeyShortcutEvent(event)
            }

            override fun dispatchPopulateAccessibilityEvent(
                    event: AccessibilityEvent): Boolean {
                return cb.dispatchPopulateAccessibilityEvent(event)
            }

            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                SessionObserver.refresh(savedContext)
                // Touches go to the top fragment through the original callback, not straight to
                // cb.
                return fragmentActivity.dispatchToTopFragment(cb, ev)
            }

            override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
                return cb.dispatchTrackballEvent(event)
            }

            /**
             * Action mode callbacks are swallowed and never reach the original callback.
             */
            override fun onActionModeFinished(mode: ActionMode) {
            }

            override fun onActionModeStarted(mode: ActionMode) {
            }

            override fun onAttachedToWindow() {
                cb.onAttachedToWindow()
            }

            override fun onContentChanged() {
                cb.onContentChanged()
            }

            override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
                return cb.onCreatePanelMenu(featureId, menu)
            }

            override fun onCreatePanelView(featureId: Int): View? {
                return cb.onCreatePanelView(featureId)
            }

            override fun onDetachedFromWindow() {
                cb.onDetachedFromWindow()
            }

            override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
                return cb.onMenuItemSelected(featureId, item)
            }

            override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
                return cb.onMenuOpened(featureId, menu)
            }

            override fun onPanelClosed(featureId: Int, menu: Menu) {
                cb.onPanelClosed(featureId, menu)
            }

            override fun onPreparePanel(featureId: Int, v: View?, menu: Menu): Boolean {
                return cb.onPreparePanel(featureId, v, menu)
            }

            override fun onSearchRequested(): Boolean {
                return cb.onSearchRequested()
            }

            override fun onSearchRequested(searchEvent: SearchEvent): Boolean {
                return cb.onSearchRequested(searchEvent)
            }

            override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams) {
                cb.onWindowAttributesChanged(attrs)
            }

            override fun onWindowFocusChanged(hasFocus: Boolean) {
                cb.onWindowFocusChanged(hasFocus)
            }

            override fun onWindowStartingActionMode(
                    callback: ActionMode.Callback): ActionMode? {
                // Action modes are ignored.
                return null
            }

            override fun onWindowStartingActionMode(callback: ActionMode.Callback,
                                                    type: Int): ActionMode? {
                // Action modes are ignored.
                return null
            }
        }
    }

    // 세션 체크 시간, 초단위
    private val CHECK_INTERVAL = 1

    @Volatile
    private var savedContext: Activity? = null

    /**
     * 마지막 로그인 시간 갱싱, refreshSession 호출시 update
     *
     * @param activity
     */
    private fun refreshSession(activity: Activity?) {

        if (activity == savedContext && System.currentTimeMillis() < lastCheckTime) {
            return
        }
        savedContext = activity
        // Periodically check the heartbeat

        // session 체크 로직에 입력받은 세션 시간이 0 으로 설정되었을 경우 session 체크 기능을 사용하지 않는다.
        if (time <= 0) {
            return
        }

        // While a timeout is pending, input does not restamp lastCheckTime, so the next tick still
        // sees the expired span and shows the login screen once the window has focus.
        if (!isSessionTimeouted) {
            lastCheckTime = System.currentTimeMillis()
        }

        // start timer if not yet started
        if (timer == null) {

            // A daemon timer does not keep the process alive on its own.
            val t = Timer("Session Check Timer", true)

            timer = t
            t.schedule(object : TimerTask() {

                override fun run() {
                    if (savedContext == null) {
                        // 아직 컨텍스트를 받지 못했다. 나중에 다시 본다.
                        return
                    }
                    // Check if it has been a time since our last login activity.
                    val sec = System.currentTimeMillis() - lastCheckTime

                    // time is in seconds. With the default 7200 this fires once more than
                    // 7,201,000 ms pass without a refresh; the extra 1000 ms is one check
                    // interval. Values above 2,147,482 overflow the Int product.
                    if (sec > time * 1000 + CHECK_INTERVAL * 1000) {

                        // The login screen is only started from a focused activity. Otherwise the
                        // timeout is flagged and the timer keeps running until focus returns.
                        if (savedContext!!.hasWindowFocus()) {
                            // Seems that we have lost the session. Ask user to login. First
                            // cancel the timer.
                            timer!!.cancel()
                            // Clearing the field lets the next refreshSession schedule a fresh
                            // timer.
                            timer = null

                            // TimerTask runs on the timer's own thread, so starting an activity is
                            // posted to the UI thread.
                            savedContext!!.runOnUiThread { showSessionTimeout() }

                        } else {
                            // Our activity does not have the focus. Ask user to login as soon as
                            // the activity is focused again.
                            isSessionTimeouted = true
                        }
                    }
                }

                private fun showSessionTimeout() {
                    // time can be set to 0 or below after the timer was scheduled, so this is
                    // checked again here.
                    if (time <= 0) {
                        AppLog.debug(TAG, "Session Time 0 Return")
                        return
                    }

                    val intent = Intent(savedContext!!, SessionObserver.activity)

                    // 기존 Activity (Call Stack) 종료하기 로그인 화면으로 이동
                    intent.putExtra("session_timeout", true)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                    savedContext!!.startActivity(intent)
                    // With savedContext null, any later refreshSession with a real activity passes
                    // the first check and restamps.
                    savedContext = null

                    // Clearing the flag lets refreshSession stamp lastCheckTime again.
                    isSessionTimeouted = false
                }
            }, (CHECK_INTERVAL * 1000).toLong(), (1000 * CHECK_INTERVAL).toLong())
        }
    }
}
