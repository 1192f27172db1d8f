/*
 * Starts a system print job for a document. The PDF at the given URI is handed to
 * PdfFilePrintAdapter, and the supplied media size is preselected, with the document name used as
 * the job name.
 */
package com.selvotix.officedigitizer.data.repository

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager

import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.util.PdfFilePrintAdapter

internal class PrintDocumentTask(
    private val activity: Activity,
    private val repository: SelvotixOfficeDigitizerRepository,
    private val uri: Uri,
    private val document: DocumentWithDetails,
    private val orientedMediaSize: PrintAttributes.MediaSize
) {
    fun run(): PrintJob {
        // PrintManager.print needs an Activity context, so the service is taken from the activity.
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = PdfFilePrintAdapter(repository.context, uri, document.document.name)
        return printManager.print(
            document.document.name,
            adapter,
            PrintAttributes.Builder()
                .setMediaSize(orientedMediaSize)
                .build()
        )
    }
}
