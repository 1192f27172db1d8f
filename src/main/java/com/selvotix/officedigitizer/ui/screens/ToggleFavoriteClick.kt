/*
 * Wraps the favourite-toggle callback as a function object bound to one document.
 */
package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.DocumentWithDetails

internal class ToggleFavoriteClick(
    private val onToggleFavorite: (Long, Boolean) -> Unit,
    private val doc: DocumentWithDetails,
) : () -> Unit {
    override fun invoke() {
        // Sends the negated current flag.
        onToggleFavorite(doc.document.id, !doc.document.isFavorite)
    }
}
