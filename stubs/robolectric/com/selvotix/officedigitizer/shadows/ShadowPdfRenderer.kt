// Stand-in for android.graphics.pdf.PdfRenderer, which has no native library under Robolectric:
// the ParcelFileDescriptor's PDF is opened and rendered with PDFBox.
package com.selvotix.officedigitizer.shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private var input: ParcelFileDescriptor? = null
    internal var pdf: PDDocument? = null
    internal lateinit var renderer: PDFRenderer

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        pdf = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        renderer = PDFRenderer(pdf)
    }

    @Implementation
    protected fun getPageCount(): Int = checkNotNull(pdf) { "Already closed" }.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until getPageCount()) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        pdf?.close()
        pdf = null
        input?.close()
        input = null
    }
}

// Stand-in for android.graphics.pdf.PdfRenderer.Page (no native library under Robolectric): PDFBox
// draws the page over the bitmap's pixels, scaled to fill the bitmap.
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    @Implementation
    protected fun getIndex() = index

    @Implementation
    protected fun getWidth() = owner.pdf!!.getPage(index).cropBox.width.toInt()

    @Implementation
    protected fun getHeight() = owner.pdf!!.getPage(index).cropBox.height.toInt()

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        require(destClip == null && transform == null) { "only whole-page rendering is supported" }
        val w = destination.width
        val h = destination.height
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        // PDFBox clears the page area before drawing, so the page is drawn apart and then over the bitmap.
        val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val graphics = page.createGraphics().apply { background = java.awt.Color(0, 0, 0, 0) }
        owner.renderer.renderPageToGraphics(index, graphics, w / getWidth().toFloat(), h / getHeight().toFloat())
        graphics.dispose()
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
        image.createGraphics().apply { drawImage(page, 0, 0, null) }.dispose()
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() {
    }
}
