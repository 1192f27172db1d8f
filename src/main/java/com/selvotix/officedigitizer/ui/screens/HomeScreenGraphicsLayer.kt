package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

// Lambda: (GraphicsLayerScope) -> Unit { private val isDragging: Boolean private val `$dragOffset`:
// MutableFloatState }
internal class HomeScreenGraphicsLayer(
    private val  `isDragging`: Boolean,
    private val  `$dragOffset`: MutableFloatState,
) : Function1<GraphicsLayerScope, Unit> {
  override fun invoke(p1: GraphicsLayerScope) {
    val `dragOffset$delegate` = `$dragOffset`
    val isDragging = `isDragging`
    // The offset applies only while dragging. Otherwise the row sits at its resting position.
    p1.translationY = if (isDragging) `dragOffset$delegate`.floatValue else 0f
    if (isDragging) {
      // The lifted look is an 8dp shadow converted to pixels plus 2% enlargement. These are set
      // only while dragging.
      p1.shadowElevation = with(p1) { 8.dp.toPx() }
      p1.scaleX = 1.02f
      p1.scaleY = 1.02f
    }
  }
}
