/*
 * Starts a drag of one register. It copies the displayed list into the shared working list that
 * the move and end handlers change and read. It then marks this register as the one being dragged
 * and resets the offset to zero.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.selvotix.officedigitizer.data.model.RegisterSummary
import kotlin.jvm.internal.Ref

internal class HomeScreenDragStart(
    private val working: Ref.ObjectRef<List<RegisterSummary>>,
    private val summary: RegisterSummary,
    private val localRegisters: MutableState<List<RegisterSummary>>,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        working.element = localRegisters.value.toList()
        draggingId.value = summary.register.id
        dragOffset.floatValue = 0f
    }
}
