/*
 * Times each activity and fragment from creation to resume and reports the result as a view.
 * Creation stores a nanoTime start under an id looked up by the class's simple name; resume
 * measures the gap, removes both entries and hands a ViewInfo to Sender. Instances of one class
 * share the pending entry, so a second creation before the first resume overwrites the start time.
 * onSessionChanged drops pending entries, and any stop flushes buffered resources.
 */
package tracking

import analytics.LogLevel
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.model2.ViewInfo
import util.IdGenerator
import util.Logger
import com.galsanor.sdkeum.send.Sender
import device.EventTracker

object ViewTracker {

    /**
     * Keyed by simple name, so two classes with the same simple name in different packages share
     * one id.
     */
    private val viewIdMap = mutableMapOf<String, String>() // "View Short Name", "View IID"
    private val startTimeMap = mutableMapOf<String, Long>() // "View IID", "Start Timestamp"

    private fun resolveViewId(name: String): String {
        return viewIdMap.getOrPut(name) { IdGenerator.generate() }
    }

    private fun reportView(view: Any, viewId: String) {
        val name = view::class.java.simpleName
        // canonicalName is null for anonymous and local classes.
        val path = view::class.java.canonicalName ?: "unknown"
        // With no recorded start, for example on a later resume after the entry was removed or
        // cleared, the fallback is now, so the load time is about zero.
        val startTime = startTimeMap[viewId] ?: System.nanoTime()
        val loadTime = System.nanoTime() - startTime

        // Removing both makes the next creation or resume of the class get a fresh id.
        startTimeMap.remove(viewId)
        viewIdMap.remove(name)

        val viewInfo = ViewInfo(viewId, name, "native", path, loadTime)
        Logger.log("[VEW] View Track. $viewInfo", LogLevel.DEBUG)
        EventTracker(this::class.java.simpleName).track()
        Sender.setRecentView(viewInfo)
        Sender.collectView(viewInfo)
    }

    fun onSessionChanged() {
        viewIdMap.clear()
        startTimeMap.clear()
        Logger.log("[VEW] Session Chagned. View data cleared.", LogLevel.DEBUG)
    }

    class ActivityViewCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            val name = activity::class.java.simpleName
            val viewId = resolveViewId(name)
            startTimeMap[viewId] = System.nanoTime()

            if(activity is FragmentActivity) {
                // Registered on each activity creation; true also covers child fragments nested
                // inside fragments.
                activity.supportFragmentManager.registerFragmentLifecycleCallbacks(FragmentViewCallbacks(), true)
            }
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            val name = activity::class.java.simpleName
            val viewId = resolveViewId(name)
            reportView(activity, viewId)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            if (!Sender.resourceBuffer.isEmpty()) {
                // Flush buffered resources when the view stops.
                Sender.flushResources()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private class FragmentViewCallbacks : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, bundle: Bundle?) {
            val name = f::class.java.simpleName
            val viewId = resolveViewId(name)
            // A fragment's start time is taken when its view is created, not when the fragment
            // itself is.
            startTimeMap[viewId] = System.nanoTime()
        }

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            val name = f::class.java.simpleName
            val viewId = resolveViewId(name)
            reportView(f, viewId)
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
            if (!Sender.resourceBuffer.isEmpty()) {
                // Flush buffered resources when the view stops.
                Sender.flushResources()
            }
        }
    }
}
