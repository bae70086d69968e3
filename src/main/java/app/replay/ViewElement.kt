package app.replay

import com.google.gson.annotations.SerializedName

/** A serialized rrweb node. */
open class ViewElement(
    @SerializedName("id") val id: Int,
    @SerializedName("type") val type: Int,
)
