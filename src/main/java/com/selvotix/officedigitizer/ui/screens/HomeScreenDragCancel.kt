/*
 * Cancels a drag by clearing the shared dragged id and zeroing the offset. It reports no order, so
 * the working list's rearrangement is dropped.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class HomeScreenDragCancel(
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingId.value = null
        dragOffset.floatValue = 0f
    }
}
