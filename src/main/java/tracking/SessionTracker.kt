/*
 * Keeps one session id while activities come and go, and counts started activities to know when
 * the app is in the foreground. A session is created when none exists or when more than 15 minutes
 * have passed since the count last fell to zero; creating it reports to Sender and clears
 * ViewTracker's pending views. It ends only when a finishing activity is destroyed while nothing
 * is started and that activity was the last one started.
 */
package tracking

import analytics.LogLevel
import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.model2.SessionInfo
import util.IdGenerator
import util.Logger
import com.galsanor.sdkeum.send.Sender
import device.EventTracker

object SessionTracker {

    private var lastStopTimestamp: Long? = null

    private var sessionId: String? = null
    private var activeActivityCount: Int = 0
    private var activeActivityName: String? = null

    private fun ensureSession() {
        val now = System.currentTimeMillis()

        // 900_000 ms is 15 minutes: stopped at 0 and restarted at 600_000 keeps the id, while a
        // restart at 900_001 starts a new one.
        if (sessionId == null || (lastStopTimestamp != null && now - lastStopTimestamp!! > 900_000L)) {
            sessionId = IdGenerator.generate()
            // Cleared so the old gap cannot trigger yet another new session before the next stop.
            lastStopTimestamp = null
            startSession(sessionId!!)

            ViewTracker.onSessionChanged()
        }
    }

    private fun stopSessionIfIdle(activityName: String) {
        // Only the activity last started can end the session, so destroying some other finishing
        // activity keeps it.
        if(sessionId == null || activeActivityCount > 0 || activeActivityName != activityName) return

        Logger.log("[SES] Session Track Stop.", LogLevel.DEBUG)
        sessionId = null
        lastStopTimestamp = System.currentTimeMillis()
    }

    private fun startSession(sessionId: String) {
        val session = SessionInfo(sessionId)
        Logger.log("[SES] Session Track Start. $session", LogLevel.DEBUG)
        EventTracker(this::class.java.simpleName).track()
        Sender.setSession(session)
        Sender.collectSession(session)
    }

    class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            // A session that this activity starts starts before its view is timed, so the view
            // keeps the id and start time recorded at its creation.
            if (activeActivityCount == 0) ensureSession()
        }
        override fun onActivityStarted(activity: Activity) {
            activeActivityName = activity.javaClass.simpleName
            activeActivityCount++

            if(activeActivityCount == 1) {
                ensureSession()
            }
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            // Guarded so the count never drops below zero.
            if (activeActivityCount > 0) activeActivityCount--
            if (activeActivityCount == 0) lastStopTimestamp = System.currentTimeMillis()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            if(activity.isFinishing) stopSessionIfIdle(activity.javaClass.simpleName)
        }
    }
}
