/*
 * Plays the web page's side of the bridge: it starts the app through AppHost, sends plugin calls
 * as JSON and reads the replies back from AppHost's transcript. Construction grants permission and
 * waits for a page from the contents asset folder, so the first call meets a loaded page. call
 * marks where the transcript ends, and reply scans only later lines, so each reply belongs to the
 * call before it.
 */
package com.galvetia.bizmob.plugfiles

import android.app.Activity
import android.content.Intent
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import play.AppHost

/** The page's side of the bridge, on the app started as Android starts it (play.AppHost). */
class Page {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The wait below looks only at lines added by this launch.
     */
    private val before = AppHost.transcript.size
    val activity: Activity = AppHost.start().also {
        AppHost.callInterface("Android.permissionGranted()")
        AppHost.runUntil { AppHost.transcript.drop(before).any { it.startsWith("load file:///android_asset/contents/") } }
        AppHost.settle()
    }
    private var read = AppHost.transcript.size
    /**
     * Captures the callback name and everything after message:, which holds the reply's JSON
     * value.
     */
    private val responser = Regex("""^js {3}javascript:bizMOBCore\.CallbackManager\.responser\(\{callback:'([^']*)'}, \{message:(.*)""")

    fun call(id: String, param: JSONObject) {
        read = AppHost.transcript.size
        // The callback cb_<id> is put into param itself, so the caller's object is changed.
        AppHost.call(JSONObject().put("id", id).put("param", param.put("callback", "cb_$id")).toString())
    }

    /** The next reply that the page gets: {callback, message}; an exception's message is its error. */
    fun reply(): JSONObject {
        var found: MatchResult? = null
        assertTrue("no reply reached the page", AppHost.runUntil(20000) {
            while (found == null && read < AppHost.transcript.size) found = responser.find(AppHost.transcript[read++])
            found != null
        })
        val (callback, message) = found!!.destructured
        return JSONObject().put("callback", callback)
            .put("message", JSONTokener(if (callback == "exception") message.substringAfter("error:") else message).nextValue())
    }

    /** The activity a plugin started for its result. */
    fun started(): ShadowActivity.IntentForResult {
        var started: ShadowActivity.IntentForResult? = null
        assertTrue("no activity was started", AppHost.runUntil(20000) {
            started = shadowOf(activity).nextStartedActivityForResult
            started != null
        })
        return started!!
    }

    /** Plays the other app's part: its answer to what the plugin started. */
    fun answer(started: ShadowActivity.IntentForResult, resultCode: Int = Activity.RESULT_OK, data: Intent? = null) =
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
}
