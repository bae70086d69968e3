/*
 * Each fetchRemoteConfig call launches a coroutine that tries the remote config, then the copy
 * saved in storage, then the local one. It fills any missing privacy or sampling part from the
 * local config, publishes the result in config, and passes the old and new values to onChange.
 * config starts as the local config and stays so when remote config is off or the user opted out.
 */
package com.amplitude.android.sessionreplay.config

import android.content.Context
import app.replay.EventStorage
import app.replay.MissingConfigMessage
import app.replay.RemoteConfigFallbackMessage
import app.replay.MissingPrivacyConfigMessage
import app.replay.MissingSamplingConfigLog
import app.replay.RemoteConfigErrorLog
import app.replay.RemoteConfigParseErrorLog
import app.replay.RemoteConfigFetchedLog
import app.replay.RemoteConfigParseError
import app.replay.ReplayCoroutineRunner
import app.replay.SessionReplayLogger
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Keeps the config in force: the remote one when it can be fetched, else the last one stored,
 * else the local one. Each fetch reports the old and the new config to the callback.
 */
internal class ConfigManager(
    private val apiKey: String,
    private val optOut: Boolean,
    private val enableRemoteConfig: Boolean,
    private val localConfig: SessionReplayConfig,
    private val remoteConfigServer: RemoteConfigServer,
    private val storage: EventStorage,
    private val dispatchers: ReplayCoroutineRunner,
    private val logger: SessionReplayLogger,
) {
    private val gson = Gson()
    var config: SessionReplayConfig = localConfig
        private set
    /**
     * It starts as local; fetch sets it to remote, and parsing the saved copy sets it to stored.
     */
    var configSource = "local"
        private set

    fun fetchRemoteConfig(context: Context, library: String, onChange: (SessionReplayConfig, SessionReplayConfig) -> Unit) {
        // When opted out or with remote config disabled, nothing is launched, onChange is never
        // called and config stays local.
        if (optOut || !enableRemoteConfig) return
        dispatchers.launch {
            // Captured before anything changes, so that onChange can compare the old and new
            // values.
            val old = config
            // Only a remote config that parsed is saved, overwriting the last saved copy, so a
            // failed fetch keeps the previous one.
            val remote = fetch(library)?.also { storage.putString(STORAGE_KEY, gson.toJson(it)) }
            // The saved copy is read only when the fetch gave nothing; a copy that fails to parse
            // is logged and skipped.
            val stored = remote ?: storage.getString(STORAGE_KEY)?.let { json ->
                try {
                    gson.fromJson(json, SessionReplayConfig::class.java)?.also { configSource = "stored" }
                } catch (e: JsonSyntaxException) {
                    logger.warn(RemoteConfigParseError(e))
                    null
                }
            }
            if (stored == null) logger.info(RemoteConfigFallbackMessage(this@ConfigManager))
            val chosen = stored ?: localConfig
            if (chosen.privacyConfig == null) logger.info(MissingPrivacyConfigMessage)
            if (chosen.samplingConfig == null) logger.info(MissingSamplingConfigLog)
            // Each part falls back on its own: a remote config with privacy set but no sampling
            // keeps the remote privacy and takes the local sampling.
            config = SessionReplayConfig(chosen.privacyConfig ?: localConfig.privacyConfig, chosen.samplingConfig ?: localConfig.samplingConfig)
            // onChange runs inside the launched coroutine, not on the caller's thread.
            onChange(old, config)
        }
    }

    /**
     * It returns null when no request could be made, the status is not 200, Gson yields null or
     * the body does not parse; only a parsed config marks the source remote.
     */
    private fun fetch(library: String): SessionReplayConfig? {
        val response = remoteConfigServer.fetch(apiKey, library) ?: return null
        if (response.statusCode != 200) {
            logger.warn(RemoteConfigErrorLog(response))
            return null
        }
        return try {
            gson.fromJson(response.body, SessionReplayConfig::class.java).also {
                if (it == null) logger.info(MissingConfigMessage) else {
                    logger.debug(RemoteConfigFetchedLog)
                    configSource = "remote"
                }
            }
        } catch (e: JsonSyntaxException) {
            logger.warn(RemoteConfigParseErrorLog(e))
            null
        }
    }

    companion object {
        const val STORAGE_KEY = "session-replay-config"
    }
}
