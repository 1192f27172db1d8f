/*
 * Passes a list of register ids straight to AppViewModel.reorderRegisters as a function value,
 * without sorting, filtering or removing duplicates.
 */
package com.selvotix.officedigitizer

import com.selvotix.officedigitizer.ui.AppViewModel

internal class ReorderRegistersHandler(private val viewModel: AppViewModel) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        viewModel.reorderRegisters(ids)
    }
}
