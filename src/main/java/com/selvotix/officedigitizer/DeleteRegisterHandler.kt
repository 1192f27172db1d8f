/*
 * Wraps AppViewModel.deleteRegister as a plain (Long) -> Unit callback, passing the id on
 * unchanged.
 */
package com.selvotix.officedigitizer

import com.selvotix.officedigitizer.ui.AppViewModel

internal class DeleteRegisterHandler(private val viewModel: AppViewModel) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.deleteRegister(id)
    }
}
