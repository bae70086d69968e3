/*
 * Runs the app under build runners that give it a dev or qa package, where a three-finger touch on
 * the splash opens NetworkSettingActivity. The first test saves server settings on that screen and
 * restarts, and then expects the next start to send a ZZ0006 request to a local app server on the
 * saved port. The second test points the app at a local viewer server and checks the lines the
 * viewer receives, including the reply to a remote call. startWithAppConfigProfiles writes a
 * single app.config with three profiles, so each build's test can tell which profile was applied
 * from the inactivity time.
 */
package com.galvetia.bizmob.core.view.networksetting

import android.widget.EditText
import appserver.AppServer
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.session.SessionObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import play.AppHost
import play.BuildRunner
import viewer.ViewerServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/** The developer tools of a development build (package suffix "dev"), from the app's start. */
@RunWith(BuildRunner.Dev::class)
class DevBuildTest {
    /**
     * Looks the field up by its resource name in the current screen's package, so the id resolves
     * for whichever package suffix the build has.
     */
    private fun type(id: String, text: String) {
        val screen = AppHost.screen()
        screen.findViewById<EditText>(screen.resources.getIdentifier(id, "id", screen.packageName)).setText(text)
    }

    @Test
    fun threeFingerTouchOnTheSplashOpensTheSettingsWhoseSavedPortTheNextStartUses() {
        val server = AppServer(Files.createTempDirectory("appserver").toFile()).start()
        // The host comes from the app server and is stored before the start; only the port is
        // typed on the settings screen.
        BMCManager.getStorage()!!.apply { serverIp = server.host; serviceType = "1" }
        AppHost.start()
        AppHost.touch(3)
        assertTrue(AppHost.screen() is NetworkSettingActivity)
        type("et_server_port", server.port.toString())
        type("et_appKey", "app1")
        type("et_absolute_resource_url", "http://localhost/")
        AppHost.click("btn_save")
        // Choosing Restart from the menu shown after the save ends this start; the following
        // AppHost.start is the one that must use the saved port.
        AppHost.click("Restart")
        AppHost.start()
        AppHost.callInterface("Android.permissionGranted()")
        // A ZZ0006 request reaching this server shows that the restart used the saved port.
        assertTrue(AppHost.runUntil { server.received.containsKey("ZZ0006") })
        server.stop()
    }

    @Test
    fun viewerStandInShowsTheAppsLogLinesAndARemoteCallsReply() {
        val lines = CopyOnWriteArrayList<String>()
        val viewer = ViewerServer("""{"id":"CHECK_ROOTED","param":{}}""") { lines.add(it) }.start()
        BMCManager.getStorage()!!.putString("bizMOBViewerUrl", viewer.url)
        AppHost.start()
        AppHost.touch(3)
        AppHost.click("switch_bizmob_viewer")
        // Switching the viewer on makes the app join room 1 before any settings are saved.
        assertTrue(AppHost.runUntil { "viewer room 1" in lines })
        type("et_appKey", "app1")
        type("et_absolute_resource_url", "http://localhost/")
        AppHost.click("btn_save")
        // The remote call given to ViewerServer runs in the app, and its result comes back to the
        // viewer as a log line.
        assertTrue(AppHost.runUntil { lines.any { "resultCallback id : CHECK_ROOTED" in it && "\"result\":false" in it } })
        assertTrue("viewer join 1" in lines)
        viewer.stop()
    }

    @Test
    fun theStartAppliesTheDevelopmentSectionOfAppConfig() {
        // 11 is the DEVELOPMENT value in the file, so a dev build applies that profile.
        assertEquals(11, startWithAppConfigProfiles())
    }
}

/** A QA build (package suffix "qa"). */
@RunWith(BuildRunner.Qa::class)
class QaBuildTest {
    @Test
    fun theStartAppliesTheUatSectionOfAppConfig() {
        // 22 is the UAT value in the file, so a qa build applies the UAT profile.
        assertEquals(22, startWithAppConfigProfiles())
    }
}

/** Starts with a content app.config whose profiles differ; gives the inactivity time that the start applied. */
private fun startWithAppConfigProfiles(): Int {
    // The file goes to contents/bizMOB under the app's data directory. The local resource mode set
    // below makes the start read content from there.
    val dir = File(RuntimeEnvironment.getApplication().dataDir, "contents/bizMOB").apply { mkdirs() }
    File(dir, "app.config").writeText("""{"DEVELOPMENT":{"SECURITY":{"INACTIVITY_SECONDS":11}},
        "UAT":{"SECURITY":{"INACTIVITY_SECONDS":22}},"PRODUCTION":{"SECURITY":{"INACTIVITY_SECONDS":33}}}""")
    BMCManager.getStorage()!!.resourceMode = "local"
    AppHost.start()
    AppHost.callInterface("Android.permissionGranted()")
    // The inactivity time that the start read from the SECURITY section of the chosen profile.
    return SessionObserver.getTime()
}
