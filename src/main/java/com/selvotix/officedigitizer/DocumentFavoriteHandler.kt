/*
 * Wraps the view model's favorite setter as a plain two-argument function that can be passed
 * around.
 */
package com.selvotix.officedigitizer

import com.selvotix.officedigitizer.ui.AppViewModel

class DocumentFavoriteHandler(
    private val vm: AppViewModel,
) : (Long, Boolean) -> Unit {

    override fun invoke(documentId: Long, favorite: Boolean) {
        vm.setDocumentFavorite(documentId, favorite)
    }
}
