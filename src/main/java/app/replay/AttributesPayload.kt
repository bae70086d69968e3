/*
 * Gson-serialized payload that pairs an event id, written as "id", with its map of attributes.
 */
package app.replay

import com.google.gson.annotations.SerializedName

internal class AttributesPayload(
    @SerializedName("id")
    private val eventId: Int,
    @SerializedName("attributes")
    private val attributes: Map<String, Any?>
)
