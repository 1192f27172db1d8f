package com.selvotix.officedigitizer.ui

import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Leading '#' and spaces are ignored; a blank query yields an empty result list.
internal suspend fun FlowCollector<List<DocumentWithDetails>>.emitSearchResults(model: AppViewModel, text: String) {
    val trimmed = text.trim()
    // The first trim strips outer whitespace before '#' is removed, and the last trim catches
    // other whitespace that follows it, e.g. " ##\tinvoice " becomes "invoice".
    val query = trimmed.trimStart('#', ' ').trim()
    emitAll(
        if (query.isBlank()) {
            flowOf(emptyList())
        } else {
            model.repository.searchDocuments(query)
        }
    )
}
