/*
 * Begins a drag by copying the current page list into the shared working list, marking this page
 * as the dragged one and zeroing the offset.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.selvotix.officedigitizer.data.model.PageEntity

import kotlin.jvm.internal.Ref

/** Drag started */
internal class DragStartAction(
    private val working: Ref.ObjectRef<List<PageEntity>>,
    private val page: PageEntity,
    private val localPages: MutableState<List<PageEntity>>,
    private val draggingPageId: MutableState<Long?>,
    private val dragOffset: MutableFloatState
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Copying again here means moves start from the latest localPages, even if it changed
        // after the gesture loop made its copy.
        working.element = localPages.value.toList()
        draggingPageId.value = page.id
        dragOffset.floatValue = 0f
    }
}
