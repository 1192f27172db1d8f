/*
 * Draws a register card during a drag. Only the dragged card follows the shared vertical offset
 * and gets an 8 dp shadow and 2 percent scaling. All other cards get zero translation.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class HomeScreenGraphicsLayer(
    private val isDragging: Boolean,
    private val dragOffset: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.translationY = if (isDragging) dragOffset.floatValue else 0f
        if (isDragging) {
            layer.shadowElevation = with(layer) { 8.dp.toPx() }
            layer.scaleX = 1.02f
            layer.scaleY = 1.02f
        }
    }
}
