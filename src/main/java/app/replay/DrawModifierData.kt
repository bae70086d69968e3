/*
 * Pairs each draw modifier node with its layout coordinates, plus one offset shared by the whole
 * list.
 */
package app.replay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode

internal data class DrawModifierData(
  val drawModifierNodes: List<Pair<DrawModifierNode, LayoutCoordinates>>,
  val offset: Offset
)
