/*
 * Moves the dragged page through the working list as the pointer travels. Vertical movement adds
 * up in dragOffset. Each time the offset passes half a row height, the page swaps with its
 * neighbour and the offset drops by one height. The new order is written to both the working list
 * and localPages.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.selvotix.officedigitizer.data.model.PageEntity

import kotlin.jvm.internal.Ref

/** Drag in progress */
internal class DragMoveAction(
    private val working: Ref.ObjectRef<List<PageEntity>>,
    private val listState: LazyListState,
    private val density: Density,
    private val page: PageEntity,
    private val dragOffset: MutableFloatState,
    private val docUpdatedAt: Long,
    private val localPages: MutableState<List<PageEntity>>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change marks this pointer event as handled by the drag.
        change.consume()
        val currentPages = working.element.toMutableList()
        val currentIndex = currentPages.indexOfFirst { it.id == page.id }
        // If the page is missing from the working list, the event is ignored and the offset is
        // left unchanged.
        if (currentIndex == -1) return

        dragOffset.floatValue = dragOffset.floatValue + dragAmount.y

        var currentIdx = currentIndex

        while (true) {
            // The row's key must match the form id_docUpdatedAt. A row that is off screen or has a
            // different key uses the 120dp fallback height.
            val visibleItem = listState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == "${currentPages[currentIdx].id}_$docUpdatedAt" }
            val estimatedItemHeight = visibleItem?.size?.toFloat() ?: with(density) { 120.dp.toPx() }

            val canMoveDown = currentIdx < currentPages.lastIndex
            val canMoveUp = currentIdx > 0

            // The loop lets one event cross several rows. With a height of 200px and an offset of
            // 450, the first swap leaves 250, the second leaves 50, and the loop stops because 50
            // is below 100.
            if (dragOffset.floatValue > estimatedItemHeight / 2 && canMoveDown) {
                val item = currentPages.removeAt(currentIdx)
                currentPages.add(currentIdx + 1, item)
                dragOffset.floatValue = dragOffset.floatValue - estimatedItemHeight
                currentIdx++
            } else if (dragOffset.floatValue < -estimatedItemHeight / 2 && canMoveUp) {
                val item = currentPages.removeAt(currentIdx)
                currentPages.add(currentIdx - 1, item)
                dragOffset.floatValue = dragOffset.floatValue + estimatedItemHeight
                currentIdx--
            } else {
                when {
                    // At the first or last slot, an offset pointing past the end is clamped to
                    // zero, so the card cannot drift beyond the list.
                    !canMoveDown && dragOffset.floatValue > 0f -> dragOffset.floatValue = 0f
                    !canMoveUp && dragOffset.floatValue < 0f -> dragOffset.floatValue = 0f
                }
                break
            }
        }

        working.element = currentPages
        // localPages gets a separate copy, so later in-place edits of the working list do not
        // change the state the UI already holds.
        localPages.value = currentPages.toList()
    }
}
