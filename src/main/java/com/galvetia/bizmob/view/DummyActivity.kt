/*
 * Has no layout: onCreate packs the extras into JSON, restarts the launcher task and finishes.
 */
package com.galvetia.bizmob.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvetia.bizmob.core.application.BMCInit
import json.JsonObject2

/**
 * Opened from a push notification: starts the app anew at the launcher, which hands the push's
 * data to the main page as the onPush event, and closes.
 */
class DummyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = JsonObject2()
        // getString yields null for extras that aren't strings, and put with a null value leaves
        // that key out of the JSON.
        intent.extras?.let { extras -> extras.keySet().forEach { data.put(it, extras.getString(it)) } }
        val launcher = Intent(this, BMCInit.LAUNCHER_ACTIVITY)
        // CLEAR_TASK with NEW_TASK drops the app's existing activities, so the launcher starts the
        // task from scratch.
        launcher.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        launcher.putExtra("external_callback", "onPush")
        launcher.putExtra("external_data", data.toString())
        startActivity(launcher)
        finish()
    }
}
