/*
 * Shows a clear icon button only while the search query contains non-blank text. Clicking the
 * button passes an empty string to the search-change callback.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvotix.officedigitizer.ui.HomeUiState

internal class HomeScreenSearchClear(
    private val state: HomeUiState,
    private val onSearchChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        if (state.searchQuery.isNotBlank()) {
            // The click lambda is remembered, keyed on the callback, so recomposition makes a new
            // lambda only when onSearchChange changes.
            val onClick = remember(onSearchChange) { { onSearchChange("") } }
            IconButton(onClick = onClick) { Icon(Icons.Filled.Clear, contentDescription = "Suche leeren") }
        }
    }
}
