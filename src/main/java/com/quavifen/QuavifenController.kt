/*
 * Requests run on IO coroutines, and each reply, or null after a failure, goes to handle on the
 * main thread. handle maps the code to a Status and saves the key and renewal period. It then
 * reports success, opens the wait-room activity when there is no room yet, renews again while
 * waiting, or passes the status to the room. Launched jobs are kept so they can be cancelled
 * together.
 */
package com.quavifen

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import app.keys.ActionCode
import app.keys.KeyReturnStatus
import app.keys.LogLevel
import app.keys.SectionType
import app.model.Countdown
import app.model.Entry
import app.model.Response
import com.nf4.QuavifenCallback
import com.nf4.enums.Status
import com.nf4.model.ValidateResponse
import com.nf4.network.NetworkClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import storage.LocalKeyStore
import util.NetfunnelLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Drives one project/segment through the queue: asks for the key, opens the wait room on the page
 * that the reply's code names, renews the key while waiting and tells the caller the outcome.
 */
internal class QuavifenController(
    private val projectKey: String,
    private val segmentKey: String,
    val callback: QuavifenCallback
) {
    /**
     * Taken from the reply's vwrType label; an unknown or missing label keeps the previous type.
     */
    var type: SectionType = SectionType.BASIC
        private set
    /**
     * SupervisorJob keeps one failed request from cancelling the others; jobs is emptied only by
     * cancelNonRefreshJobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = mutableListOf<Job>()
    /**
     * Set by startRenewKey; from then on a WAIT reply refreshes the view and renews again instead
     * of going to dispatchStatus.
     */
    private var waiting = false
    private var firstWait: Int? = null

    /**
     * No room is passed, so any reply but success opens the wait-room activity.
     */
    fun requestKey(context: Context) = call(context, null) {
        NetworkClient.requestKey(projectKey, segmentKey, null, null)
    }

    fun returnKey(context: Context) {
        jobs += scope.launch {
            val entry = LocalKeyStore.getKeys(context, projectKey, segmentKey)
            val result = try {
                // Gives FAILURE when no key is stored, the code isn't 200 or the call throws; the
                // stored key is removed only after a 200.
                if (entry != null && NetworkClient.returnKey(entry.nfKey, entry.nfPort, entry.nfSticky).code == 200) {
                    LocalKeyStore.removeKeys(context, projectKey, segmentKey)
                    KeyReturnStatus.SUCCESS
                } else KeyReturnStatus.FAILURE
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                KeyReturnStatus.FAILURE
            }
            withContext(Dispatchers.Main) { callback.onComplete(result.code, result.message) }
        }
    }

    /**
     * Each renewal waits renewPeriod first, and handle calls this again on each WAIT reply, so
     * renewals repeat until another status arrives. A missing stored key throws, which call turns
     * into a bypass.
     */
    fun startRenewKey(room: QuavifenWebView) {
        waiting = true
        call(room, room) {
            delay(renewPeriod)
            val entry = LocalKeyStore.getKeys(room, projectKey, segmentKey)
                ?: throw IllegalStateException("No key to renew")
            NetworkClient.renewKey(entry.nfKey, entry.nfPort, entry.nfSticky)
        }
    }

    fun updateWaitView(room: QuavifenWebView, info: ValidateResponse) {
        val first = firstWait ?: info.nwait.also { firstWait = it }
        // Example: nwait 120 at tps 4.0 gives 30 seconds, shown as 00:00:30; a tps of 0 shows
        // 00:00:00.
        val seconds = if (info.tps > 0) (info.nwait / info.tps).toLong() else 0L
        val waitTime = "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        // Example: a first count of 200 and a current one of 50 give (200-50)*100/200 = 75; a
        // first count of 0 shows 100.
        val progress = if (first > 0) (first - info.nwait) * 100 / first else 100
        room.updateWaitMetrics(waitTime, progress, info.nwait, info.nnext, info.liveMessage)
    }

    /** Counts down to the end of the pre- or post-wait period on the server's clock, then asks again. */
    fun startPrePostCountdown(room: QuavifenWebView, response: ValidateResponse, status: Status) {
        val end = if (status == Status.PRE_WAIT) response.preEndTs else response.postEndTs
        // Server clock minus device clock, so taking it from end minus device time gives the time
        // left by the server's clock.
        val offset = response.timestamp - System.currentTimeMillis()
        val eventTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(end))
        jobs += scope.launch(Dispatchers.Main) {
            while (true) {
                // Whole seconds, never negative; for example, 90061 shows as 1 day 01:01:01.
                val left = (end - System.currentTimeMillis() - offset).coerceAtLeast(0) / 1000
                val time = Countdown(
                    "${left / 86400}", "%02d".format(left / 3600 % 24),
                    "%02d".format(left / 60 % 60), "%02d".format(left % 60)
                )
                room.updateTimers(time.days, time.hours, time.minutes, time.seconds, eventTime, response.liveMessage)
                if (left == 0L) break
                delay(1000)
            }
            // Runs after the loop shows zero. The room goes in only as a Context, so handle sees
            // no room and a non-success reply opens the wait-room activity anew.
            requestKey(room)
        }
    }

    /**
     * Cancels every job in the list, renewals and countdowns included.
     */
    fun cancelNonRefreshJobs() {
        jobs.forEach { it.cancel() }
        jobs.clear()
    }

    private var renewPeriod = 1000L

    private fun call(context: Context, room: QuavifenWebView?, request: suspend () -> Response) {
        jobs += scope.launch {
            val response = try {
                request()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                NetfunnelLogger.log("Queue request failed: ${e.message}", LogLevel.WARN)
                null
            }
            withContext(Dispatchers.Main) { handle(context, room, response) }
        }
    }

    private fun handle(context: Context, room: QuavifenWebView?, response: Response?) {
        val status = when (response?.code) {
            200 -> Status.NONE
            201 -> Status.WAIT
            202 -> Status.PRE_WAIT
            203 -> Status.POST_WAIT
            301 -> Status.BLOCK
            302 -> Status.MACRO
            else -> {
                // Any other code, or no reply at all, stops every job, closes the room and tells
                // the caller to bypass.
                cancelNonRefreshJobs()
                room?.finish()
                return callback.onTimeout(ActionCode.BYPASS.code, ActionCode.BYPASS.message)
            }
        }
        // A reply without a key leaves the stored one in place.
        response.key?.let { LocalKeyStore.saveKeys(context, projectKey, segmentKey, Entry(it, response.port, response.sticky)) }
        type = SectionType.values().firstOrNull { it.label == response.vwrType } ?: type
        // Example: a ttl of 5 gives 5000 ms; a missing or zero ttl gives 1000 ms.
        renewPeriod = (response.ttl ?: 1).coerceAtLeast(1) * 1000L
        val info = ValidateResponse(
            response.timestamp ?: System.currentTimeMillis(), response.nwait ?: 0, response.nnext ?: 0,
            response.tps ?: 0.0, response.ttl ?: 0, response.vwrHtml.orEmpty(),
            response.preEndTs ?: 0, response.postEndTs ?: 0, response.liveMessage
        )
        when {
            status == Status.NONE -> {
                room?.finish()
                callback.onComplete(ActionCode.SUCCESS.code, ActionCode.SUCCESS.message)
            }
            // NEW_TASK is needed because the context may be the application context, which is what
            // Quavifen.start passes.
            room == null -> context.startActivity(
                Intent(context, QuavifenWebView::class.java)
                    .putExtra("projectKey", projectKey).putExtra("segmentKey", segmentKey)
                    .putExtra("status", status as Parcelable).putExtra("response", info)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            status == Status.WAIT && waiting -> {
                updateWaitView(room, info)
                startRenewKey(room)
            }
            else -> room.dispatchStatus(status, info)
        }
    }
}
