/*
 * Document-type view element whose child nodes and compat mode Gson serializes under fixed names.
 */
package app.replay

import com.google.gson.annotations.SerializedName

class DocumentNode(
    id: Int,
    @SerializedName("childNodes") private val childNodes: List<Any>,
    @SerializedName("compatMode") private var compatMode: String? = "BackCompat"
) : ViewElement(id, NodeType.Document.code())
