/*
 * Finishes a drag by reporting the working page order as ids, then clearing the dragged page id
 * and the offset.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.selvotix.officedigitizer.data.model.PageEntity

import kotlin.jvm.internal.Ref

/** Drag ended */
internal class DragEndAction(
    private val onReorderPages: (List<Long>) -> Unit,
    private val working: Ref.ObjectRef<List<PageEntity>>,
    private val draggingPageId: MutableState<Long?>,
    private val dragOffset: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // The ids come from the shared working list that the move handler rearranges, so every
        // swap made during the drag is reported.
        onReorderPages(working.element.map { it.id })
        draggingPageId.value = null
        dragOffset.floatValue = 0f
    }
}
