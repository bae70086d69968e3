/*
 * Node name, pixel size, density and layout direction used to record and render a composition.
 */
package app.replay

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal data class CompositionData(
    val nodeName: String,
    val width: Int,
    val height: Int,
    val density: Density,
    val layoutDirection: LayoutDirection
)
