/*
 * Hosts a stack of web-view pages kept in BMCInit.fragmentList, where the last entry is the page
 * on top. The back key goes to that top page. closeTopPage pops the top page, shows the one below
 * and points BMCManager at it, or finishes the activity when one page is left. The file chooser
 * launcher is registered in onCreate, and its result goes as an array of URIs to whatever callback
 * is in fileCallback at that moment. Each resume locks the drawer closed and matches the window
 * background to night mode.
 */
package com.galvetia.bizmob.core.view.fragment

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import androidx.drawerlayout.widget.DrawerLayout
import app.resource2.ResourceIds

open class BMCSlideFragmentActivity : BMCFragmentActivity() {
    @JvmField
    var drawerLayout: DrawerLayout? = null
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Tells the page now on top that it is visible again; the list must hold at least one page.
     */
    private fun resumeTopFragment() {
        val fragments = BMCInit.fragmentList
        fragments[fragments.size - 1].onHiddenChanged(false)
    }
    private fun handleFileChooserResult(activityResult: ActivityResult) {
        // The callback is taken and cleared before any early return, so each stored callback gets
        // at most one answer, even a null one for a cancelled pick.
        val callback = fileCallback
        fileCallback = null

        if (callback == null) return

        if (activityResult.resultCode != RESULT_OK) {
            callback.onReceiveValue(null)
            return
        }

        val data = activityResult.data
        var results: Array<Uri>? = null

        if (data != null) {
            // A multi-pick arrives as clipData, so picking three files gives an array of three
            // URIs; a single pick arrives in data instead, and an OK result with neither yields an
            // empty array rather than null.
            if (data.clipData != null) {
                val count = data.clipData!!.itemCount
                results = Array(count) { i ->
                    data.clipData!!.getItemAt(i).uri
                }
            } else {
                data.data?.let { results = arrayOf(it) }
            }
        }

        callback.onReceiveValue(results ?: emptyArray())
    }
    /** The device's back key goes to the top page, which decides (BmcFragment.goBackOrClose). */
    override fun onBackPressed() {
        // With an empty list, lastOrNull gives null, so closeTopPage runs and finishes the
        // activity.
        BMCInit.fragmentList.lastOrNull()?.goBackOrClose() ?: closeTopPage()
    }

    /** Pops the top page and shows the one below, or closes the app on the last page. */
    fun closeTopPage() {
        val fragments = BMCInit.fragmentList
        if (fragments.size > 1) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragments[fragments.size - 1])
                .show(fragments[fragments.size - 2])
                .commit()
            // For pages [A, B, C]: C is removed and B shown, B becomes the current fragment and
            // primary web view, then C leaves the list so B is last when it is resumed and its
            // orientation applied.
            BMCManager.setFragment(fragments[fragments.size - 2])
            BMCManager.setPrimaryWebView(fragments[fragments.size - 2].fWebView)
            fragments.removeAt(fragments.size - 1)
            runOnUiThread {
                resumeTopFragment()
            }
            fragments[fragments.size - 1].applyOrientation()
        } else {
            clearAndFinish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here because AndroidX requires result launchers to be registered before the
        // activity is started.
        fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFileChooserResult(result)
        }
    }

    override fun onResume() {
        super.onResume()
        if (drawerLayout == null) {
            drawerLayout = findViewById(ResourceIds.getViewId(this, "dl_activity_main"))
            drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        // Light background in day mode, dark background otherwise
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        } else {
            window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }
}
