/*
 * Gson shape of a mutation record: added, removed and changed nodes, text changes, a source
 * number, and an optional iframe-attach flag.
 */
package app.replay

import com.google.gson.annotations.SerializedName

internal class MutationPayload(
    @SerializedName("adds") val adds: List<NodeRecord>?,
    @SerializedName("removes") val removes: List<RemovedNode>?,
    @SerializedName("attributes") val attributes: List<AttributesPayload>?,
    @SerializedName("source") val source: Int,
    @SerializedName("texts") val texts: List<Any>,
    @SerializedName("isAttachIframe") val isAttachIframe: Boolean?
)
