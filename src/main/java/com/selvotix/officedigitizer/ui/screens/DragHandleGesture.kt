/*
 * Runs drag-to-reorder for one page card by passing four callable objects to detectDragGestures.
 * The callables share one working copy of the page list. Start refreshes the copy from localPages.
 * Each move reorders it and mirrors it into localPages. End reports its ids through
 * onReorderPages. Cancel only resets the dragged id and offset and reports nothing. Each pass of
 * the loop builds a new working holder and new callables before listening again.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import com.selvotix.officedigitizer.data.model.PageEntity

import kotlin.jvm.internal.Ref

/**
 * Drag-to-reorder gesture for page cards.
 *
 * Manages [draggingPageId] / [dragOffset] state and calls [onReorderPages]
 * with the page ids in their new order on drag end.
 */
internal suspend fun PointerInputScope.detectDragHandle(
    localPages: MutableState<List<PageEntity>>,
    page: PageEntity,
    draggingPageId: MutableState<Long?>,
    dragOffset: MutableFloatState,
    onReorderPages: (List<Long>) -> Unit,
    listState: LazyListState,
    density: Density,
    docUpdatedAt: Long
) {
    while (true) {
        // Ref.ObjectRef gives all four callbacks one mutable holder, so a list that one callback
        // assigns is seen by the others.
        val working = Ref.ObjectRef<List<PageEntity>>()
        working.element = localPages.value.toList()

        detectDragGestures(
            DragStartAction(working, page, localPages, draggingPageId, dragOffset),
            DragEndAction(onReorderPages, working, draggingPageId, dragOffset),
            DragCancelAction(draggingPageId, dragOffset),
            DragMoveAction(working, listState, density, page, dragOffset, docUpdatedAt, localPages)
        )
    }
}
