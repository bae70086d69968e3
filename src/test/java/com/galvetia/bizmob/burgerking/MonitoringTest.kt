/*
 * Starts the app's monitoring once for this class from a temporary directory whose setting.json
 * turns it on, runs the app to its main page, throws an error on a fresh thread, then reads the
 * records collected in collected.jsonl in that directory. startMonitoring must run before the
 * test, so the SDK reads its setting before the app starts. Teardown stops the monitoring,
 * restores the earlier default uncaught-exception handler and deletes the directory. The checks
 * are limited to records that carry the error's session id.
 */
package com.galvetia.bizmob.burgerking

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import play.AppHost

/**
 * The app's monitoring SDK, started by Init, against the monitoring stand-in. EumSdk sets up once
 * per class loader: instrumenting its package gives this class a sandbox of its own, so it starts
 * fresh whatever ran before.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.galsanor.sdkeum"])
class MonitoringTest {
    companion object {
        private lateinit var dir: File
        /**
         * Captured when the companion object is initialised, before startMonitoring runs. It
         * therefore holds the handler installed before the monitoring started, and teardown
         * restores it so later test classes do not inherit the handler set during this class.
         */
        private val handlerBefore = Thread.getDefaultUncaughtExceptionHandler()

        @BeforeClass
        @JvmStatic
        fun startMonitoring() {
            dir = Files.createTempDirectory("monitoring").toFile()
            File(dir, "setting.json").writeText("""{"eumEnable":true}""")
            AppHost.startMonitoring(dir)
        }

        @AfterClass
        @JvmStatic
        fun stopMonitoring() {
            AppHost.monitoring!!.stop()
            Thread.setDefaultUncaughtExceptionHandler(handlerBefore)
            dir.deleteRecursively()
        }
    }

    @Test
    fun theStartSendsTheSessionTheViewsOfSplashAndMainPageAndAnUncaughtError() {
        AppHost.start()
        AppHost.callInterface("Android.permissionGranted()")
        assertTrue(AppHost.runUntil { AppHost.transcript.contains("load file:///android_asset/contents/index.html") })
        // The thread is joined, so the exception has reached the default uncaught-exception
        // handler before the wait for the error record begins.
        Thread { throw IllegalStateException("thrown by MonitoringTest") }.apply { start(); join() }
        assertTrue(AppHost.runUntil { AppHost.transcript.any { it.startsWith("eum  error") && "thrown by MonitoringTest" in it } })

        // Other apps on this machine may reach the same port: this start's records share its error's session.
        val sent = File(dir, "collected.jsonl").readLines().map { JSONObject(it) }
        // single fails on zero or on several matching records, so a duplicated error report also
        // fails the test.
        val error = sent.single { it.optJSONObject("error")?.getString("message") == "thrown by MonitoringTest" }
        val ours = sent.filter { it.optJSONObject("session")?.getString("id") == error.getJSONObject("session").getString("id") }
        // Error and resource records also carry a view object, so they are excluded to keep only
        // page views. toSet ignores how many times each view was sent.
        val views = ours.filter { it.has("view") && !it.has("error") && !it.has("resource") }.map { it.getJSONObject("view").getString("name") }
        // Of this session's records, exactly one has no view object.
        assertEquals(1, ours.count { !it.has("view") })
        assertEquals(setOf("SlideFragmentActivity", "SplashFragment", "LauncherFragment"), views.toSet())
        assertEquals("IllegalStateException", error.getJSONObject("error").getString("type"))
        assertTrue(ours.all { it.getJSONObject("client").getString("id") == "bizmob" })
    }
}
