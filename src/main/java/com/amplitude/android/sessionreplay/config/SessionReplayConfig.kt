/*
 * Two optional parts; ConfigManager fills a null part from the local config.
 */
package com.amplitude.android.sessionreplay.config

data class SessionReplayConfig(
    val privacyConfig: PrivacyConfig? = null,
    val samplingConfig: SamplingConfig? = null,
)
