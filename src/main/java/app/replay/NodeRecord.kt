/*
 * Gson-serialized node entry with a nullable parentId and nextId, written under those names.
 */
package app.replay

import com.google.gson.annotations.SerializedName

internal class NodeRecord(@SerializedName("node") private val node: Any, @SerializedName("parentId") private val parentId: Int?, @SerializedName("nextId") private val nextId: Int?)
