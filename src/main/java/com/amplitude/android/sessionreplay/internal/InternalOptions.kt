package com.amplitude.android.sessionreplay.internal

/**
 * pack: deflate each stored event; transform: send the views as an HTML document; logPayloads:
 * log every event and upload.
 */
class InternalOptions(
    val pack: Boolean = true,
    val transform: Boolean = true,
    val logPayloads: Boolean = false,
)
