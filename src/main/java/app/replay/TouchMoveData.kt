/*
 * Gson shape for a touch-move record: its source number and the collected positions.
 */
package app.replay

import com.google.gson.annotations.SerializedName

internal class TouchMoveData(
    @SerializedName("source") private val source: Int,
    @SerializedName("positions") private val positions: List<TouchPosition>
)
