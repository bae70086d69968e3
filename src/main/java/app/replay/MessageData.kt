package app.replay

import com.google.gson.annotations.SerializedName

/**
 * One rrweb event as stored and uploaded. sequence orders the events of a session.
 */
open class MessageData(
    @SerializedName("type") val type: Int,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("data") val data: Any?,
    @SerializedName("seq") val sequence: Long? = null,
)
