/*
 * Handles each pointer movement while one register card is dragged. It adds the vertical movement
 * to a shared offset and moves the card past a neighbour once the offset passes half a slot. It
 * works on a copy of the working list that the start handler filled, and it publishes the new
 * order only when the card actually moved.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.selvotix.officedigitizer.data.model.RegisterSummary
import kotlin.jvm.internal.Ref

internal class HomeScreenDragMove(
    private val working: Ref.ObjectRef<List<RegisterSummary>>,
    private val listState: LazyListState,
    private val spaceBetweenPx: Float,
    private val summary: RegisterSummary,
    private val dragOffset: MutableFloatState,
    private val localRegisters: MutableState<List<RegisterSummary>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        val regs = working.element.toMutableList()
        val index = regs.indexOfFirst { it.register.id == summary.register.id }
        // If the dragged register is not in the working list, the event is ignored and the offset
        // is not changed.
        if (index == -1) return
        dragOffset.floatValue = dragOffset.floatValue + dragAmount.y
        var i = index
        // The loop keeps swapping while the remaining offset still passes half a slot, so one fast
        // movement can move the card several places.
        while (true) {
            val info = listState.layoutInfo.visibleItemsInfo.firstOrNull {
                it.key == regs[i].register.id
            }
            // Slot height is the dragged card's measured height plus the spacing, with 220 px used
            // when the card is not visible. For example, with 200 + 16 = 216, a swap happens after
            // 108 px and the offset drops by 216.
            val h = (info?.size?.toFloat() ?: 220f) + spaceBetweenPx
            // The card only moves within its own favourite group, because the neighbour must have
            // the same isFavorite value.
            val canDown = i < regs.lastIndex && regs[i].register.isFavorite == regs[i + 1].register.isFavorite
            val canUp = i > 0 && regs[i].register.isFavorite == regs[i - 1].register.isFavorite
            if (dragOffset.floatValue > h / 2 && canDown) {
                regs.add(i + 1, regs.removeAt(i))
                dragOffset.floatValue = dragOffset.floatValue - h
                i += 1
            } else if (dragOffset.floatValue < -h / 2 && canUp) {
                regs.add(i - 1, regs.removeAt(i))
                dragOffset.floatValue = dragOffset.floatValue + h
                i -= 1
            } else {
                // At a group edge or at the end of the list, the offset is set back to zero so the
                // card cannot drift past its limit.
                if (!canDown && dragOffset.floatValue > 0f) dragOffset.floatValue = 0f
                if (!canUp && dragOffset.floatValue < 0f) dragOffset.floatValue = 0f
                break
            }
        }
        if (i != index) {
            working.element = regs
            localRegisters.value = regs
        }
    }
}
