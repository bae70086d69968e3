/*
 * Touch event payload serialized by Gson under the shown field names. type, source and pointerType
 * are plain ints, so any code value is accepted.
 */
package app.replay

import com.google.gson.annotations.SerializedName

internal class TouchEventData(
    @SerializedName("id") val id: Int,
    @SerializedName("type") val type: Int,
    @SerializedName("x") val x: Int,
    @SerializedName("y") val y: Int,
    @SerializedName("source") val source: Int,
    @SerializedName("pointerType") val pointerType: Int,
)
