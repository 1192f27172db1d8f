/*
 * Zero-argument callback that, when invoked, passes the held document's id to the supplied click
 * handler.
 */
package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.DocumentWithDetails

internal class HomeScreenDocumentClick(
    private val onDocumentClick: (Long) -> Unit,
    private val doc: DocumentWithDetails,
) : () -> Unit {
    override fun invoke() {
        onDocumentClick(doc.document.id)
    }
}
