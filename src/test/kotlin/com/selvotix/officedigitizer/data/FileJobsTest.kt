/*
 * End-to-end tests of the repository's file jobs under Robolectric: PDF export, printing, text
 * recognition, PDF import, backup and restore, export-folder migration, and rejected input. Each
 * test builds its data through newDocument. It runs every suspend call through call(), which works
 * on the IO dispatcher while the test thread turns the main looper. Results are checked by reading
 * files back with PDFBox, listing folders, or reloading rows from the repository. tearDown clears
 * the process-wide database and FileProvider cache after each test.
 */
package com.selvotix.officedigitizer.data

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotix.officedigitizer.TestSupport
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.repository.PdfExportOptions
import com.selvotix.officedigitizer.data.repository.PdfOrientation
import com.selvotix.officedigitizer.data.repository.PdfPageSize
import com.selvotix.officedigitizer.data.settings.AppSettings
import com.selvotix.officedigitizer.shadows.FileTreeDocumentsProvider
import com.selvotix.officedigitizer.shadows.ShadowPrintManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FileJobsTest {
    /**
     * These are getters so that each test reaches the application Robolectric created for it, not
     * one kept from an earlier test.
     */
    private val app get() = TestSupport.app
    private val repo get() = app.repository

    @After fun tearDown() = TestSupport.resetAppState()

    /** Runs [block] off the main thread, as the screens' coroutines wait, while the main looper turns. */
    private fun <T> call(block: suspend () -> T): T {
        // The test thread must stay free to idle the main looper in 50 ms steps, so the block runs
        // on IO and is polled for up to 60 s.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        TestSupport.idleUntil(60_000) { job.isCompleted }
        // The job has already finished here, so await returns at once with the value or rethrows
        // the block's exception. failuresLeaveTheDataAsItWas catches those exceptions with
        // runCatching.
        return runBlocking { job.await() }
    }

    private fun newDocument(name: String, vararg texts: String): DocumentWithDetails = call {
        // Each call creates a new register named Akten. It also creates one 1400x400 page per
        // text, with the text drawn large enough for recognition, and tags the document "steuer".
        val id = repo.createDocument(repo.createRegister("Akten"), name, texts.map { TestSupport.imageFile(1400, 400, text = it) }, listOf("steuer"))
        repo.observeDocument(id).first()!!
    }

    @Test fun exportWritesTheChosenPagesAsPdf() {
        val doc = newDocument("Vertrag", "EINS", "ZWEI", "DREI")
        // Pages are chosen by id: the first and third of three, so the export must hold exactly 2
        // pages.
        val chosen = setOf(doc.pages[0].id, doc.pages[2].id)
        val uri = call { repo.exportPdf(doc, PdfExportOptions(orientation = PdfOrientation.LANDSCAPE, selectedPageIds = chosen)) }
        // The export comes back as a content URI under the app's FileProvider authority, not as a
        // file URI.
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        Loader.loadPDF(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            // 842 by 595 points is wider than tall, as the LANDSCAPE orientation asks.
            assertEquals(842f to 595f, pdf.getPage(0).mediaBox.let { it.width to it.height })
        }
    }

    @Test fun printSpoolsTheDocumentsPdf() {
        val doc = newDocument("Druck", "EINS", "ZWEI")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // ShadowPrintManager keeps the last file handed to printing. Its name is expected to be
        // the document name plus ".pdf".
        call { repo.printDocument(activity, doc, PdfExportOptions(pageSize = PdfPageSize.A5)) }
        val spooled = ShadowPrintManager.lastSpooledFile!!
        assertEquals("Druck.pdf", spooled.name)
        Loader.loadPDF(spooled.readBytes()).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            // A5 portrait is 420 by 595 points. The second page is checked so that the size holds
            // beyond the first page.
            assertEquals(420f to 595f, pdf.getPage(1).mediaBox.let { it.width to it.height })
        }
    }

    @Test fun recognizedTextIsStoredOnThePage() {
        val page = newDocument("Brief", "RECHNUNG 4711").pages.single()
        val text = call { repo.recognizePageText(page.id) }
        // The recognized text is passed as the failure message, so a miss shows what was read.
        assertTrue(text, "RECHNUNG" in text && "4711" in text)
        // The same text must be stored as the page's ocrText, not only returned.
        assertEquals(text, call { repo.getPage(page.id) }!!.ocrText)
    }

    @Test fun importedPdfBecomesADocumentInTheFirstRegister() {
        // Später is created first, and the reorder then puts Zuerst ahead of it. The import must
        // therefore follow register order rather than creation order.
        val (later, first) = call { repo.createRegister("Später") to repo.createRegister("Zuerst") }
        call { repo.reorderRegisters(listOf(first, later)) }
        // The file is shared through the app's FileProvider authority, so the import receives a
        // content URI the way a picker hands one over.
        val file = File(app.cacheDir, "exports/Mietvertrag.pdf").apply { parentFile!!.mkdirs() }
        PDDocument().use { pdf ->
            repeat(2) { pdf.addPage(PDPage(PDRectangle.A5)) }
            // The upper half of page 1 black, the rest of it empty.
            PDPageContentStream(pdf, pdf.getPage(0)).use { it.addRect(0f, 300f, 420f, 300f); it.fill() }
            pdf.save(file)
        }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        val doc = call { repo.observeDocument(repo.importPickedPdf(uri, app.contentResolver)).first() }!!
        // The document takes the file name without ".pdf" and lands in the register ordered first.
        assertEquals("Mietvertrag" to first, doc.document.name to doc.document.registerId)
        assertEquals(2, doc.pages.size)
        val image = repo.decodeBitmap(doc.pages.minBy { it.orderIndex }.filePath)!!
        // A pixel 20 px below the top falls in the black half, so red stays under 60. A pixel 20
        // px above the bottom is in the empty half, which renders light, so red is over 200.
        assertTrue(Color.red(image.getPixel(image.width / 2, 20)) < 60)
        assertTrue(Color.red(image.getPixel(image.width / 2, image.height - 20)) > 200)
    }

    @Test fun restoreBringsBackWhatWasDeleted() {
        val doc = newDocument("Vertrag", "EINS", "ZWEI")
        val backup = Uri.fromFile(File(app.cacheDir, "sicherung.zip"))
        call { repo.createBackup(backup) }
        call { repo.deleteDocument(doc.document.id) }
        call { repo.restoreBackup(backup) }
        val restored = call { repo.observeDocument(doc.document.id).first() }!!
        // Restore must bring back the same ids, the document row and the tags exactly as they were
        // before the delete.
        assertEquals(doc.document to doc.tags, restored.document to restored.tags)
        assertEquals(doc.pages.map { it.id to it.orderIndex }, restored.pages.map { it.id to it.orderIndex })
        // The page image files are restored too, not only the rows.
        assertTrue(restored.pages.all { repo.decodeBitmap(it.filePath) != null })
    }

    @Test fun migrateMovesThePageImagesAndTheGallerySwitchFollows() {
        val doc = newDocument("Vertrag", "EINS", "ZWEI")
        // After the reversal, the page at doc.pages[1] holds order index 0, so it must be exported
        // as Vertrag_1.jpg, as checked below. Names follow the page order, not creation.
        call { repo.reorderPages(doc.document.id, doc.pages.map { it.id }.reversed()) }
        // Two separate document trees stand in as the old and the new export folders.
        val old = Robolectric.buildContentProvider(FileTreeDocumentsProvider::class.java).create("test.alt").get()
        val new = Robolectric.buildContentProvider(FileTreeDocumentsProvider::class.java).create("test.neu").get()
        // With null as the old folder, the first call exports into the old tree. Both calls return
        // 2, the number of page images.
        assertEquals(2, call { repo.migrateExport(null, old.treeUri.toString()) })
        assertEquals(2, call { repo.migrateExport(old.treeUri.toString(), new.treeUri.toString()) })
        assertEquals(new.treeUri.toString(), AppSettings.getExportDir(app))
        // Moving out of the old tree leaves only its .nomedia file behind.
        assertEquals(listOf(".nomedia"), old.root.list()!!.toList())
        // Hidden from the gallery by default, so the new folder carries a .nomedia file too.
        assertEquals(listOf(".nomedia", "Vertrag_1.jpg", "Vertrag_2.jpg"), new.root.list()!!.sorted())
        assertArrayEquals(File(doc.pages[1].filePath).readBytes(), File(new.root, "Vertrag_1.jpg").readBytes())
        // Making the pages visible to the gallery removes .nomedia, and hiding them again writes
        // it back.
        call { repo.setGalleryVisible(true) }
        assertEquals(listOf("Vertrag_1.jpg", "Vertrag_2.jpg"), new.root.list()!!.sorted())
        call { repo.setGalleryVisible(false) }
        assertTrue(File(new.root, ".nomedia").isFile)
    }

    @Test fun failuresLeaveTheDataAsItWas() {
        val doc = newDocument("Vertrag", "EINS")
        // An empty page selection fails with this message.
        val none = runCatching { call { repo.exportPdf(doc, PdfExportOptions(selectedPageIds = emptySet())) } }
        assertEquals("Keine Seiten zum Export ausgewählt.", none.exceptionOrNull()?.message)
        // A zip, but not one of this app's backups, and a file that is no zip at all.
        val zip = File(app.cacheDir, "fremd.zip")
        // This zip has an images entry holding a single byte but is not one of the app's backups.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("images/1.jpg")); it.write(1) }
        val text = File(app.cacheDir, "notiz.txt").apply { writeText("keine Sicherung") }
        for (file in listOf(zip, text)) {
            val failed = runCatching { call { repo.restoreBackup(Uri.fromFile(file)) } }
            // Both the foreign zip and the plain text file must be rejected with the same message.
            assertEquals("Die Datei ist keine Sicherung dieser App.", failed.exceptionOrNull()?.message)
        }
        // After all three failures, the document with its pages and tags must equal what was read
        // before.
        assertEquals(doc, call { repo.observeDocument(doc.document.id).first() })
    }
}
