/*
 * Callable that marks a page as pending deletion by putting it in shared state; it deletes nothing
 * itself.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.MutableState

import com.selvotix.officedigitizer.data.model.PageEntity

internal class DeletePageAction(
    private val page: PageEntity,
    private val pageToDelete: MutableState<PageEntity?>
) : () -> Unit {
    override fun invoke() {
        pageToDelete.value = page
    }
}
