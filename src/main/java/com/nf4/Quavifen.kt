/*
 * initialize must run first: it fills the repository's lateinit config and sets up logging and the
 * network client. start and stop then record the caller's callback for the project/segment pair.
 * They hand the work to a new controller, which reports back through that callback.
 */
package com.nf4

import android.content.Context
import app.model.Config
import app.model.Work
import com.nf4.network.NetworkClient
import com.quavifen.QuavifenRepository
import util.IntentExtras
import util.NetfunnelLogger

/** The queue client's entry point: configure it, enter a queue (with the wait room) and return the key. */
object Quavifen {
    fun initialize(
        serverUrl: String,
        errorUrl: String,
        networkTimeout: Long = 3000L,
        retryCount: Int = 0,
        printLog: Boolean = false,
        errorBypass: Boolean = false,
        useQuavifenTemplate: Boolean = true,
        userId: String = "",
        statusBarStyle: String = "auto"
    ) {
        QuavifenRepository.config = Config(
            serverUrl, errorUrl, networkTimeout, retryCount, printLog,
            errorBypass, useQuavifenTemplate, userId, statusBarStyle
        )
        NetfunnelLogger.printLog = printLog
        NetworkClient.configure(serverUrl, networkTimeout, retryCount, userId)
    }

    /** Asks for an entry key; when the queue is busy the wait room opens and renews it until entry. */
    fun start(context: Context, projectKey: String, segmentKey: String, callback: QuavifenCallback) {
        // There is one callback per project/segment pair; a later start or stop for the same pair
        // replaces the earlier one.
        QuavifenRepository.callbacks[Work(projectKey, segmentKey)] = callback
        // The application context is passed, so the running requests keep no activity alive.
        IntentExtras.createController(projectKey, segmentKey).requestKey(context.applicationContext)
    }

    /** Returns the entry key kept for this project and segment, which frees its place. */
    fun stop(context: Context, projectKey: String, segmentKey: String, callback: QuavifenCallback) {
        QuavifenRepository.callbacks[Work(projectKey, segmentKey)] = callback
        IntentExtras.createController(projectKey, segmentKey).returnKey(context.applicationContext)
    }
}
