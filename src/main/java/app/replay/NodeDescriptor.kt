/*
 * Element node for serialization whose node type is always Element. newId draws from IdGenerator's
 * counter, which it shares with every other caller of IdGenerator.next.
 */
package app.replay

import com.google.gson.annotations.SerializedName

/** An rrweb element node. */
class NodeDescriptor(
    id: Int,
    @SerializedName("tagName") val tagName: String,
    @SerializedName("attributes") val attributes: Map<String, Any?> = emptyMap(),
    @SerializedName("childNodes") val children: List<ViewElement> = emptyList(),
) : ViewElement(id, NodeType.Element.code()) {
    companion object {
        fun newId(): Int = IdGenerator.next()
    }
}
