/*
 * Three masking levels; PrivacyConfig uses MEDIUM when none is given.
 */
package com.amplitude.android.sessionreplay.config

enum class MaskLevel { LIGHT, MEDIUM, CONSERVATIVE }
