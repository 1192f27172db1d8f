/*
 * Adapts AppViewModel.setRegisterFavorite into a (Long, Boolean) -> Unit function object,
 * forwarding both arguments exactly as given.
 */
package com.selvotix.officedigitizer

import com.selvotix.officedigitizer.ui.AppViewModel

internal class RegisterFavoriteHandler(private val viewModel: AppViewModel) : (Long, Boolean) -> Unit {
    override fun invoke(id: Long, favorite: Boolean) {
        viewModel.setRegisterFavorite(id, favorite)
    }
}
