package com.selvotix.officedigitizer.data.repository

/**
 * Paper sizes available for PDF export. Dimensions are in PostScript points
 * (1/72 inch), e.g. A4 portrait is 595 × 842 pt.
 */
enum class PdfPageSize(val label: String, val widthPt: Int, val heightPt: Int) {
    A3("A3", 842, 1191),
    A4("A4", 595, 842),
    /**
     * US Letter is 8.5 × 11 in, so 8.5 × 72 = 612 and 11 × 72 = 792 pt.
     */
    LETTER("US Letter", 612, 792),
    LEGAL("US Legal", 612, 1008),
    A5("A5", 420, 595)
}
