package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.DocumentWithDetails

// Lambda: () -> Unit { private val onDocumentClick: (Long) -> Unit private val doc:
// DocumentWithDetails }
internal class HomeScreenDocumentClick(
    private val  `onDocumentClick`: (Long) -> Unit,
    private val  `doc`: DocumentWithDetails,
) : Function0<Unit> {
  public override operator fun invoke() {
    // Only the document id reaches the handler, never the full doc.
    `onDocumentClick`(doc.document.id)
  }
}
