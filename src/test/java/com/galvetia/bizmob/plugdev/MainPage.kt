/*
 * Shared helpers for the plugin tests. start launches the app through AppHost, passes the
 * permission page when it appears and waits until the launcher page has loaded; the other
 * functions send page calls and read the results back from AppHost's transcript. Replies, events
 * and globals are each found as the last transcript line with a fixed javascript prefix, and the
 * JSON part of that line is parsed. Because start clears the transcript, later reads only see
 * lines of the current start.
 */
package com.galvetia.bizmob.plugdev

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.galvetia.bizmob.burgerking.SlideFragmentActivity
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.view.LauncherFragment
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import play.AppHost

/** The app started as Android starts it, on its main page; the page's side of the bridge. */
object MainPage {
    const val ANDROID_ID = "5f2b9c0e1d4a7386"
    /**
     * Read on each access, so it always gives the application of the test that is running.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun start(): SlideFragmentActivity {
        // A device always has an id; the host's starts without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        // The tests share one process: a start leaves no page or lines of an earlier one.
        BMCInit.fragmentList.clear()
        AppHost.transcript.clear()
        val activity = AppHost.start()
        // Only the first start shows the permission page.
        if (last("load file:///android_asset/common_pages/pages/permission.html") != null) AppHost.callInterface("Android.permissionGranted()")
        // The page counts as ready once the launcher page is the last fragment and FStorage has
        // been pushed to the page, so tests that read globals can begin.
        assertTrue(AppHost.runUntil { BMCInit.fragmentList.lastOrNull() is LauncherFragment && last("js   javascript:bizMOB.FStorage") != null })
        return activity
    }

    /**
     * Sends {"id":id,"param":param} through AppHost and leaves param out when it is null, e.g.
     * call("CLEAR_FSTORAGE") sends {"id":"CLEAR_FSTORAGE"}.
     */
    fun call(id: String, param: JSONObject? = null) =
        AppHost.call(JSONObject().put("id", id).apply { param?.let { put("param", it) } }.toString())

    /** The page's call, and the activity that the app started for it. */
    fun started(id: String, param: JSONObject): Intent {
        // Goes through the plugin bridge directly rather than through AppHost.call, then idles the
        // main looper until an activity start is recorded.
        BMCManager.execPluginWithJSB(JSONObject().put("id", id).put("param", param).toString())
        // Polls for at most ten seconds in 20 ms steps. The first intent found is returned and
        // taken off the shadow's queue of started activities.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing was started for $id")
    }

    /**
     * Searches a copy of the transcript and returns the newest line that starts with the prefix,
     * or null.
     */
    fun last(prefix: String): String? = AppHost.transcript.toList().lastOrNull { it.startsWith(prefix) }

    /**
     * Parses only the first JSON value after the marker, so the rest of the javascript line is
     * ignored; a null line gives null.
     */
    private fun message(line: String?, after: String) = line?.let { JSONTokener(it.substringAfter(after)).nextValue() as JSONObject }

    /** The last message that reached the page's callback, or null. */
    fun reply(callback: String) = message(last("js   javascript:bizMOBCore.CallbackManager.responser({callback:'$callback'}"), "{message:")

    /** The last page event of that name, or null. */
    fun event(name: String) = message(last("js   javascript:bizMOBCore.EventManager.responser({eventname:'$name'}"), "{message:")

    /** What the app last put into the page's global, e.g. "bizMOB.PStorage". */
    fun global(name: String) = message(last("js   javascript:$name = "), " = ")
}
