// Stand-in for android.graphics.pdf.PdfDocument, which has no native library under Robolectric
// ("document is closed!"): each page's Canvas draws into a real Bitmap that becomes an image page of a PDFBox document.
package com.selvotix.officedigitizer.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var pdf: PDDocument? = PDDocument()
    private var current: PdfDocument.Page? = null
    private var currentBitmap: Bitmap? = null

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(pdf != null) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        // The canvas works in points like the real one; the bitmap beneath it has SCALE pixels per point.
        val canvas = object : Canvas(bitmap) {
            override fun getWidth() = info.pageWidth
            override fun getHeight() = info.pageHeight
        }.apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
        current = page
        currentBitmap = bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val document = checkNotNull(pdf) { "document is closed!" }
        require(page === current) { "invalid page" }
        val bitmap = currentBitmap!!
        current = null
        currentBitmap = null
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        bitmap.recycle()
        // A PDF page is white where nothing was drawn.
        for (i in pixels.indices) {
            val p = pixels[i]
            val a = p ushr 24
            fun over(c: Int) = (c * a + 255 * (255 - a)) / 255
            pixels[i] = (over(p shr 16 and 0xff) shl 16) or (over(p shr 8 and 0xff) shl 8) or over(p and 0xff)
        }
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
        val width = page.info.pageWidth.toFloat()
        val height = page.info.pageHeight.toFloat()
        val pdPage = PDPage(PDRectangle(width, height))
        document.addPage(pdPage)
        val xImage = JPEGFactory.createFromImage(document, image, 0.9f)
        PDPageContentStream(document, pdPage).use { it.drawImage(xImage, 0f, 0f, width, height) }
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val document = checkNotNull(pdf) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        out.write(ByteArrayOutputStream().also { document.save(it) }.toByteArray())
    }

    @Implementation
    protected fun close() {
        pdf?.close()
        pdf = null
    }

    private companion object {
        const val SCALE = 2
    }
}
