/*
 * Resets drag state when a drag is cancelled: it clears the dragged page id and zeroes the offset,
 * and leaves page order as it is.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Drag cancelled */
internal class DragCancelAction(
    private val draggingPageId: MutableState<Long?>,
    private val dragOffset: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        draggingPageId.value = null
        dragOffset.floatValue = 0f
    }
}
