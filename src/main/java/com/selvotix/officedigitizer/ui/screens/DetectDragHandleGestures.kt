/*
 * Drives drag-to-reorder for one document row. Drag start snapshots the list order and marks the
 * row dragged; each move adds vertical offset and swaps the row with neighbours in a working copy;
 * drag end reports the final id order. Drag end and cancel both clear draggingId and dragOffset.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.selvotix.officedigitizer.data.model.DocumentWithDetails

internal suspend fun PointerInputScope.detectDragHandleGestures(
    localDocs: MutableState<List<DocumentWithDetails>>,
    doc: DocumentWithDetails,
    draggingId: MutableState<Long?>,
    dragOffset: MutableFloatState,
    onReorderDocuments: (List<Long>) -> Unit,
    listState: LazyListState,
    spacingPx: Float
) {
    // The working order persists across onDrag calls; it is refreshed on each drag start and read
    // on drag end.
    var working = localDocs.value.toList()

    detectDragGestures(
        onDragStart = {
            working = localDocs.value.toList()
            draggingId.value = doc.document.id
            dragOffset.floatValue = 0f
        },
        onDragEnd = {
            onReorderDocuments(working.map { it.document.id })
            draggingId.value = null
            dragOffset.floatValue = 0f
        },
        onDragCancel = {
            draggingId.value = null
            dragOffset.floatValue = 0f
        },
        onDrag = { change, dragAmount ->
            change.consume()
            val regs = working.toMutableList()
            val currentIndex = regs.indexOfFirst { it.document.id == doc.document.id }
            if (currentIndex == -1) return@detectDragGestures

            dragOffset.floatValue = dragOffset.floatValue + dragAmount.y

            // Move the dragged item past a neighbour once the offset exceeds half of the item's height
            var idx = currentIndex
            while (true) {
                val info = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { it.key == regs[idx].document.id }
                // Row height plus spacing, with a fixed fallback when the row is not in the
                // visible layout.
                val h = (info?.size?.toFloat() ?: 220f) + spacingPx
                if (dragOffset.floatValue > h / 2f && idx < regs.lastIndex) {
                    regs.add(idx + 1, regs.removeAt(idx))
                    // Keeps the remainder: height 200 and spacing 20 give h 220, so an offset of
                    // 130 swaps down and leaves -90.
                    dragOffset.floatValue = dragOffset.floatValue - h
                    idx++
                } else if (dragOffset.floatValue < -h / 2f && idx > 0) {
                    regs.add(idx - 1, regs.removeAt(idx))
                    dragOffset.floatValue = dragOffset.floatValue + h
                    idx--
                } else {
                    // At either end no swap is possible, so an offset pushing beyond the list is
                    // reset to zero.
                    if (dragOffset.floatValue > 0f && idx == regs.lastIndex) dragOffset.floatValue = 0f
                    if (dragOffset.floatValue < 0f && idx == 0) dragOffset.floatValue = 0f
                    break
                }
            }

            if (idx != currentIndex) {
                // Only a changed position replaces the working and displayed lists.
                working = regs
                localDocs.value = regs
            }
        }
    )
}
