/*
 * Immutable home-screen state of register summaries, search query, matching documents and a
 * searching flag; every field defaults to empty or false.
 */
package com.selvotix.officedigitizer.ui

import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.RegisterSummary

data class HomeUiState(
    val registers: List<RegisterSummary> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<DocumentWithDetails> = emptyList(),
    val isSearching: Boolean = false
)
