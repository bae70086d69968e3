/*
 * An enrichment plugin that owns one SessionReplay. setup builds it from the client's
 * configuration, device id and session id. execute then keeps the replay's ids in step with each
 * event and adds the replay properties to that event. flush and teardown are passed on to the
 * replay. setup must run before any other member, because sessionReplay is lateinit.
 */
package com.amplitude.android.plugins

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.core.Amplitude
import com.amplitude.core.events.BaseEvent
import com.amplitude.core.platform.EventPlugin
import com.amplitude.core.platform.Plugin

/**
 * Records the session replay of the analytics client it is added to: replays follow the client's
 * session, and every tracked event carries the replay id.
 */
class SessionReplayPlugin(private val sampleRate: Number) : EventPlugin {
    override val type = Plugin.Type.Enrichment
    override lateinit var amplitude: Amplitude
    /**
     * It can be read from outside but is assigned only in setup; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionReplay: SessionReplay
        private set

    override fun setup(amplitude: Amplitude) {
        super.setup(amplitude)
        // The cast requires the Android client's configuration; any other kind throws
        // ClassCastException here.
        val configuration = amplitude.configuration as com.amplitude.android.Configuration
        // When the store has no device id yet, an empty one is used until an event brings a real
        // one through execute.
        sessionReplay = SessionReplay(
            apiKey = configuration.apiKey,
            context = configuration.context.applicationContext,
            deviceId = amplitude.store.deviceId ?: "",
            sessionId = (amplitude as com.amplitude.android.Amplitude).sessionId,
            sampleRate = sampleRate,
            logger = amplitude.logger,
            serverZone = configuration.serverZone,
        )
    }

    override fun execute(event: BaseEvent): BaseEvent {
        // An id is copied only when the event has one and it differs, so events without ids leave
        // the replay's ids as they are.
        event.deviceId?.let { if (it != sessionReplay.deviceId) sessionReplay.deviceId = it }
        event.sessionId?.let { if (it != sessionReplay.sessionId) sessionReplay.sessionId = it }
        // A null property map is replaced by a new one, and replay properties overwrite event
        // properties that have the same keys.
        event.eventProperties = (event.eventProperties ?: mutableMapOf()).apply { putAll(sessionReplay.getSessionReplayProperties()) }
        return event
    }

    override fun flush() {
        sessionReplay.flush()
    }

    override fun teardown() {
        sessionReplay.shutdown()
    }
}
