/*
 * Restores a backup from the given URI on the view model's scope, then reports success or the
 * caught exception through the callback.
 */
package com.selvotix.officedigitizer.ui

import android.net.Uri

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun AppViewModel.restoreBackupAndNotify(sourceUri: Uri, onResult: (Result<Unit>) -> Unit) {
    viewModelScope.launch {
        onResult(runCatching { repository.restoreBackup(sourceUri) })
    }
}
