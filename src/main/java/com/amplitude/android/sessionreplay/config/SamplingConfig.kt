/*
 * The sampling part of the config; a field that is left out stays null.
 */
package com.amplitude.android.sessionreplay.config

data class SamplingConfig(val captureEnabled: Boolean? = null, val sampleRate: Double? = null)
