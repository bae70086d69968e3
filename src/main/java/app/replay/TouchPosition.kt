/*
 * One touch point with its id and a time offset, serialized by Gson under the shown names.
 */
package app.replay

import com.google.gson.annotations.SerializedName

internal class TouchPosition(
    @SerializedName("x") val x: Int,
    @SerializedName("y") val y: Int,
    @SerializedName("id") val id: Int,
    @SerializedName("timeOffset") val timeOffset: Long,
)
