/*
 * On create it sets its layout and calls resetToLauncher only on a fresh start. onLauncherError
 * logs, shows a long toast and then calls clearAndFinish.
 */
package com.galvetia.bizmob.burgerking

import android.os.Bundle
import android.widget.Toast
import app.log.AppLog
import app.resource2.ResourceIds
import com.galvetia.bizmob.core.view.fragment.BMCSlideFragmentActivity

/**
 * The launcher activity: holds the page stack in its content frame, starting with the launcher
 * fragment (the splash).
 */
class SlideFragmentActivity : BMCSlideFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout and the error text are looked up by name strings, so a renamed resource is
        // not caught at build time.
        setContentView(ResourceIds.getLayoutId(this, "activity_slide_fragment"))
        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            resetToLauncher()
        }
    }

    /** The main page could not be set up: says so and closes the app. */
    fun onLauncherError() {
        AppLog.error("SlideFragmentActivity", "launcher page failed")
        // The toast is shown before the activity finishes, and a toast stays on screen after its
        // activity is gone.
        Toast.makeText(this, getString(ResourceIds.getStringId(this, "txt_launcher_error")), Toast.LENGTH_LONG).show()
        clearAndFinish()
    }
}
