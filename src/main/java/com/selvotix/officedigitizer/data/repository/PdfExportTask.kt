/*
 * Renders a document's page images into one PDF under the cache's exports folder and returns a
 * content URI for it through FileProvider. Pages are sorted by orderIndex and filtered by the
 * selected IDs. Each decodable image is then drawn centred on a white page sized from the options.
 * The PdfDocument is closed in the finally block even when writing fails.
 */
package com.selvotix.officedigitizer.data.repository

import android.graphics.Color
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri

import androidx.core.content.FileProvider

import com.selvotix.officedigitizer.data.model.DocumentWithDetails

import java.io.File

import kotlin.math.min

internal class PdfExportTask(
    private val document: DocumentWithDetails,
    private val repository: SelvotixOfficeDigitizerRepository,
    private val options: PdfExportOptions
) {
    fun run(): Uri {
        // A null selection keeps every page. An empty set keeps none and so reaches the exception
        // below.
        val pages = document.pages.sortedBy { it.orderIndex }.filter {
            options.selectedPageIds?.contains(it.id) ?: true
        }
        if (pages.isEmpty()) throw IllegalArgumentException("Keine Seiten zum Export ausgewählt.")
        val outputDir = File(repository.context.cacheDir, "exports").apply { mkdirs() }
        val output = outputDir.resolve(repository.sanitizeFileName(document.document.name) + ".pdf")
        val pdf = PdfDocument()
        try {
            val landscape = options.orientation == PdfOrientation.LANDSCAPE
            // Landscape swaps the chosen size's width and height.
            val pageWidth = if (landscape) options.pageSize.heightPt else options.pageSize.widthPt
            val pageHeight = if (landscape) options.pageSize.widthPt else options.pageSize.heightPt
            val margin = 20f
            val availableWidth = pageWidth - margin * 2
            val availableHeight = pageHeight - margin * 2
            pages.forEachIndexed { index, pageItem ->
                val bitmap = repository.decodeBitmap(pageItem.filePath) ?: return@forEachIndexed
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create()
                val page = pdf.startPage(pageInfo)
                // Fit mode takes the smaller ratio, so the image keeps its aspect and stays inside
                // the margins. For example, 555 by 802 points available and a 1110 by 1000 image
                // give min(0.5, 0.802) = 0.5. Otherwise each pixel becomes one point.
                val scale = if (options.fitToPage) min(availableWidth / bitmap.width, availableHeight / bitmap.height) else 1f
                val drawWidth = bitmap.width * scale
                val drawHeight = bitmap.height * scale
                // Centring uses the full page size, so the margin only matters through the fit
                // scale.
                val left = (pageWidth - drawWidth) / 2f
                val top = (pageHeight - drawHeight) / 2f
                val dst = RectF(left, top, left + drawWidth, top + drawHeight)
                page.canvas.drawColor(Color.WHITE)
                page.canvas.drawBitmap(bitmap, null, dst, null)
                pdf.finishPage(page)
                // Each bitmap is freed as soon as its page is finished.
                bitmap.recycle()
            }
            output.outputStream().use { pdf.writeTo(it) }
        } finally {
            pdf.close()
        }
        // FileProvider.getUriForFile throws if the provider's path configuration does not cover
        // this cache file.
        return FileProvider.getUriForFile(repository.context, "${repository.context.packageName}.fileprovider", output)
    }
}
