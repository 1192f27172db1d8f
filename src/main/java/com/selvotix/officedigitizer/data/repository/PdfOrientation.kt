package com.selvotix.officedigitizer.data.repository

/**
 * The label is display text. LANDSCAPE swaps page width and height on export.
 */
enum class PdfOrientation(val label: String) {
    PORTRAIT("Hochformat"),
    LANDSCAPE("Querformat")
}
