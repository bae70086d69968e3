/*
 * The privacy part of the config; maskLevel is MEDIUM unless given, and it may be null.
 */
package com.amplitude.android.sessionreplay.config

data class PrivacyConfig(val maskLevel: MaskLevel? = MaskLevel.MEDIUM)
