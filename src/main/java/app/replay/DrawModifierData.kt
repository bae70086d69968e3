package app.replay

import androidx.compose.ui.geometry.Offset

/**
 * Holds a list of draw modifier nodes with one offset that applies to all of them.
 */
internal data class DrawModifierData(
  val drawModifierNodes: List<DrawModifierNode>,
  val offset: Offset
)
