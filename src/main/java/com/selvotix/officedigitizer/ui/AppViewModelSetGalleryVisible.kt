/*
 * Changes gallery visibility through the repository asynchronously, passing a successful Result or
 * the thrown exception to the caller's callback.
 */
package com.selvotix.officedigitizer.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun AppViewModel.setGalleryVisibleAndNotify(visible: Boolean, onResult: (Result<Unit>) -> Unit) {
    viewModelScope.launch {
        onResult(runCatching { repository.setGalleryVisible(visible) })
    }
}
