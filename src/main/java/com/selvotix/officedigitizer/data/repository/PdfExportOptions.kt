/*
 * Holds PDF export settings; PdfExportTask reads a null selectedPageIds as every page.
 */
package com.selvotix.officedigitizer.data.repository

data class PdfExportOptions(
    val pageSize: PdfPageSize = PdfPageSize.A4,
    val orientation: PdfOrientation = PdfOrientation.PORTRAIT,
    val fitToPage: Boolean = true,
    val selectedPageIds: Set<Long>? = null
)
