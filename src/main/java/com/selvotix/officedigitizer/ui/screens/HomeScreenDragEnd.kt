package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.selvotix.officedigitizer.data.model.RegisterSummary
import kotlin.jvm.internal.Ref

// Lambda: () -> Unit { private val onReorderRegisters: (List<Long>) -> Unit private val
// `$working`: ObjectRef<List<RegisterSummary>> private val `$draggingId`: MutableState<Long?>
// private val `$dragOffset`: MutableFloatState }
internal class HomeScreenDragEnd(
    private val
        `onReorderRegisters`: (List<Long>) -> Unit,
    private val
        `$working`: Ref.ObjectRef<List<RegisterSummary>>,
    private val
        `$draggingId`: MutableState<Long?>,
    private val
        `$dragOffset`: MutableFloatState,
) : Function0<Unit> {
  public override operator fun invoke() {
    val `working$delegate` = `$working`
    val `draggingId$delegate` = `$draggingId`
    val `dragOffset$delegate` = `$dragOffset`
    // Reports the final id order from the working list. If no swap happened, this is the order
    // copied at drag start.
    `onReorderRegisters`(`working$delegate`.element.map({ it.register.id }))
    // Drag state is cleared only after the order is reported.
    `draggingId$delegate`.value = null
    `dragOffset$delegate`.floatValue = 0f
  }
}
