/*
 * Stateless helpers that act directly on the given activity's window.
 */
package com.galvetia.bizmob.util

import android.app.Activity
import android.view.WindowManager

/**
 * Flags and colours of an activity's window.
 */
object WindowFlagHelper {

    /** Keeps the window out of screenshots, screen recordings and the recent-apps preview. */
    fun addSecureFlag(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Undoes addSecureFlag, so screenshots and the recent-apps preview show the window again.
     */
    fun clearSecureFlag(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun setStatusBarColor(activity: Activity, colorResId: Int) {
        // getColor turns the resource id into a colour value before it is set.
        activity.window.statusBarColor = activity.getColor(colorResId)
    }
}
