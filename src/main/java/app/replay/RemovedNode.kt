/*
 * Removal record holding the node id and its parent id, which may be null.
 */
package app.replay

import com.google.gson.annotations.SerializedName

internal class RemovedNode(@SerializedName("id") val id: Int, @SerializedName("parentId") val parentId: Int?)
