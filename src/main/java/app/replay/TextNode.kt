/*
 * Text element of the serialized view tree, holding its text and an optional style flag.
 */
package app.replay

import com.google.gson.annotations.SerializedName

internal class TextNode(
    id: Int,
    @SerializedName("textContent")private var textContent: String,
    @SerializedName("isStyle")private var isStyle: Boolean?
) : ViewElement(id, NodeType.Text.value)
