// Stand-in for the print spooler behind PrintManager.print, which returns null under Robolectric:
// the adapter runs as a spooler runs it and writes the job to <cache>/print-spool/<jobName>.pdf.
package com.selvotix.officedigitizer.shadows

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

@Implements(PrintManager::class)
class ShadowPrintManager {
    @RealObject private lateinit var real: PrintManager

    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val context = ReflectionHelpers.getField<Context>(real, "mContext")
        lastSpooledFile = null
        val file = File(context.cacheDir, "print-spool/$printJobName.pdf").apply { parentFile!!.mkdirs() }
        val attrs = attributes ?: PrintAttributes.Builder().build()
        val info = PrintJobInfo().apply {
            setId(PrintJobId())
            label = printJobName
            setAttributes(attrs)
            state = PrintJobInfo.STATE_STARTED
            creationTime = System.currentTimeMillis()
        }
        val signal = CancellationSignal()
        fun end(state: Int) {
            info.state = state
            documentAdapter.onFinish()
        }
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attrs, signal, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(documentInfo: PrintDocumentInfo, changed: Boolean) {
                info.documentInfo = documentInfo
                val target = ParcelFileDescriptor.open(
                    file, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
                )
                documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), target, signal, object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        runCatching { target.close() }
                        info.pages = pages.toList().toTypedArray()
                        lastSpooledFile = file
                        end(PrintJobInfo.STATE_COMPLETED)
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        runCatching { target.close() }
                        end(PrintJobInfo.STATE_FAILED)
                    }

                    override fun onWriteCancelled() {
                        runCatching { target.close() }
                        end(PrintJobInfo.STATE_CANCELED)
                    }
                })
            }

            override fun onLayoutFailed(error: CharSequence?) = end(PrintJobInfo.STATE_FAILED)

            override fun onLayoutCancelled() = end(PrintJobInfo.STATE_CANCELED)
        }, Bundle())
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info),
            ClassParameter.from(PrintManager::class.java, real),
        )
    }

    companion object {
        /** The file the last print job was written to, null until a job completed. */
        @JvmStatic
        var lastSpooledFile: File? = null
            private set
    }
}
