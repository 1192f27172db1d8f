/*
 * Exposes AppViewModel.renameRegister as a two-argument function value, passing the id and name
 * through untouched.
 */
package com.selvotix.officedigitizer

import com.selvotix.officedigitizer.ui.AppViewModel

internal class RenameRegisterHandler(private val viewModel: AppViewModel) : (Long, String) -> Unit {
    override fun invoke(id: Long, name: String) {
        viewModel.renameRegister(id, name)
    }
}
