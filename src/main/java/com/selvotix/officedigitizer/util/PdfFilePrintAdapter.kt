/*
 * Hands a PDF read from a content URI to Android's print framework unchanged. onLayout reports a
 * document-type PrintDocumentInfo named after [name] and does no pagination of its own. onWrite
 * then streams the file's bytes into the framework's descriptor in buffer-sized chunks, checking
 * cancellation before each chunk. Every exception in onWrite, including a null stream or
 * destination, ends in onWriteFailed rather than escaping.
 */
package com.selvotix.officedigitizer.util

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

/** Hands the finished PDF behind [uri] to the print framework unchanged. */
class PdfFilePrintAdapter(private val context: Context, private val uri: Uri, private val name: String) : PrintDocumentAdapter() {
    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
        if (cancellationSignal?.isCanceled == true) {
            callback?.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        // No page count is set in the info. The second argument is true whenever the attributes
        // differ, including one being null, and that makes the framework ask for a fresh write.
        callback?.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) {
        try {
            // openInputStream can return null, so null is turned into an exception and the catch
            // below reports it as a failed write.
            val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("PDF nicht lesbar: $uri")
            input.use { source ->
                FileOutputStream(destination!!.fileDescriptor).use { target ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Cancellation is checked before every read, so a cancel stops the copy
                        // within one buffer. The return leaves both use blocks, so both streams
                        // are closed and onWriteFinished is skipped.
                        if (cancellationSignal?.isCanceled == true) {
                            callback?.onWriteCancelled()
                            return
                        }
                        val read = source.read(buffer)
                        if (read < 0) break
                        target.write(buffer, 0, read)
                    }
                }
            }
            // The whole file is copied whatever [pages] asked for, so the written range is
            // reported as ALL_PAGES.
            callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            callback?.onWriteFailed(e.message)
        }
    }
}
