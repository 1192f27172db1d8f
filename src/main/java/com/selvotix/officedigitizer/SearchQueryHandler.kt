/*
 * Forwards each search text value unchanged to AppViewModel.onSearchQueryChange through a (String)
 * -> Unit function object.
 */
package com.selvotix.officedigitizer

import com.selvotix.officedigitizer.ui.AppViewModel

internal class SearchQueryHandler(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onSearchQueryChange(value)
    }
}
