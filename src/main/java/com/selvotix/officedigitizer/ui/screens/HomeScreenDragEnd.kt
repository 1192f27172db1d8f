/*
 * Finishes a drag by sending the register ids of the shared working list, in their current order,
 * to the reorder callback, and then clears the drag state.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.selvotix.officedigitizer.data.model.RegisterSummary
import kotlin.jvm.internal.Ref

internal class HomeScreenDragEnd(
    private val onReorderRegisters: (List<Long>) -> Unit,
    private val working: Ref.ObjectRef<List<RegisterSummary>>,
    private val draggingId: MutableState<Long?>,
    private val dragOffset: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // The ids come from the working copy that the move handler has rearranged.
        onReorderRegisters(working.element.map { it.register.id })
        draggingId.value = null
        dragOffset.floatValue = 0f
    }
}
