package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.selvotix.officedigitizer.data.model.RegisterSummary
import kotlin.jvm.internal.Ref

// Lambda: (Offset) -> Unit { private val `$working`: ObjectRef<List<RegisterSummary>>
// private val summary: RegisterSummary private val localRegisters: MutableState<List<RegisterSummary>>
// private val draggingId: MutableState<Long?> private val `$dragOffset`: MutableFloatState }
internal class HomeScreenDragStart(
    private val
        `$working`: Ref.ObjectRef<List<RegisterSummary>>,
    private val  `summary`: RegisterSummary,
    private val  `localRegisters`: MutableState<List<RegisterSummary>>,
    private val  `draggingId`: MutableState<Long?>,
    private val  `$dragOffset`: MutableFloatState,
) : Function1<Offset, Unit> {
  override fun invoke(p1: Offset) {
    val `working$delegate` = `$working`
    val `dragOffset$delegate` = `$dragOffset`
    // Copies the current list so that swaps during the drag work on this copy, not on the list
    // held in state.
    `working$delegate`.element = `localRegisters`.value.toList()
    // Marks this register as dragged and starts its offset at zero, so the row begins where it
    // rests.
    `draggingId`.value = `summary`.register.id
    `dragOffset$delegate`.floatValue = 0f
  }
}
