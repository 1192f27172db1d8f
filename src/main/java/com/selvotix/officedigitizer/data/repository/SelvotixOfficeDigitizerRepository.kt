/*
 * Keeps the app's registers, documents, pages and tags through the DAO, and one JPEG file per
 * page, plus an optional pre-edit original, in filesDir/pages. Rotations and edits write the new
 * file first, then update the row, then delete the files it replaced; page changes also move the
 * document's updatedAt, which the document screen puts into its list keys. File copying, decoding,
 * PDF rendering and zip work run on Dispatchers.IO. Backup and restore carry all rows and images
 * in one zip with a JSON data entry, and migrateExport copies page images into an export folder
 * where syncGalleryVisibility keeps a .nomedia marker in step with the settings.
 */
package com.selvotix.officedigitizer.data.repository

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.print.PrintAttributes
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDao
import com.selvotix.officedigitizer.data.model.DocumentEntity
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.model.RegisterSortMode
import com.selvotix.officedigitizer.data.model.RegisterSummary
import com.selvotix.officedigitizer.data.model.TagEntity
import com.selvotix.officedigitizer.data.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SelvotixOfficeDigitizerRepository(
    val context: Context,
    private val dao: SelvotixOfficeDigitizerDao,
) {
    /** Page images, one JPEG per page under a unique name. */
    internal val pagesDir: File get() = File(context.filesDir, "pages").apply { mkdirs() }

    /** Favourites first; otherwise the query's order (the sort is stable). */
    fun getRegisterSummaries(): Flow<List<RegisterSummary>> =
        dao.observeRegisterSummaries().map { list -> list.sortedByDescending { it.register.isFavorite } }
    fun getAllTags(): Flow<List<String>> = dao.observeAllTags()
    /**
     * Only trims; emitSearchResults also strips leading '#' and skips blank queries before calling
     * this.
     */
    fun searchDocuments(query: String): Flow<List<DocumentWithDetails>> = dao.searchDocuments(query.trim())
    fun observeRegister(id: Long): Flow<RegisterEntity?> = dao.observeRegister(id)
    fun observeDocuments(registerId: Long): Flow<List<DocumentWithDetails>> = dao.observeDocumentsByRegister(registerId)
    fun observeDocument(id: Long): Flow<DocumentWithDetails?> = dao.observeDocument(id)

    /**
     * importPickedPdf calls this before getAllRegisters().first(), so that call always has a
     * register to return.
     */
    suspend fun ensureDefaultRegister() {
        if (dao.registerCount() == 0) createRegister("Allgemein")
    }

    /**
     * The order comes from nextRegisterOrder, read before the insert; the result is the new row id
     * returned by the insert.
     */
    suspend fun createRegister(name: String): Long =
        dao.insertRegister(RegisterEntity(name = name, orderIndex = dao.nextRegisterOrder()))

    /**
     * Read-modify-write of the whole row with one field changed; an unknown id does nothing. The
     * two setters below follow the same pattern.
     */
    suspend fun renameRegister(id: Long, name: String) {
        dao.getRegister(id)?.let { dao.updateRegister(it.copy(name = name)) }
    }

    /**
     * The flag decides the order of getRegisterSummaries, where favourites come first.
     */
    suspend fun setRegisterFavorite(id: Long, favorite: Boolean) {
        dao.getRegister(id)?.let { dao.updateRegister(it.copy(isFavorite = favorite)) }
    }

    suspend fun setRegisterSortMode(id: Long, mode: RegisterSortMode) {
        dao.getRegister(id)?.let { dao.updateRegister(it.copy(sortMode = mode)) }
    }

    suspend fun reorderRegisters(ids: List<Long>) = dao.reorderRegisters(ids)

    /**
     * Each document goes through deleteDocument so its page image files are deleted too; the
     * cascading foreign key would only remove rows. first() takes the list as it stands now.
     */
    suspend fun deleteRegister(id: Long) {
        // Runs only after every document and its files are gone.
        dao.observeDocumentsByRegister(id).first().forEach { deleteDocument(it.document.id) }
        dao.deleteRegister(id)
    }

    /**
     * If copying any URI fails, copyIntoPageFiles deletes the files already copied and throws, so
     * no document row is created.
     */
    suspend fun createDocument(registerId: Long, name: String, pageUris: List<Uri>, tags: List<String>): Long =
        createDocumentFromFiles(registerId, name, copyIntoPageFiles(pageUris), tags)

    suspend fun appendPages(documentId: Long, uris: List<Uri>) {
        val doc = dao.getDocument(documentId) ?: return
        val files = copyIntoPageFiles(uris)
        // New pages continue after the highest existing orderIndex, e.g. indexes 0, 1, 4 give
        // start 5; a document without pages starts at 0.
        val start = (doc.pages.maxOfOrNull { it.orderIndex } ?: -1) + 1
        dao.insertPages(files.mapIndexed { i, file -> PageEntity(documentId = documentId, filePath = file.absolutePath, orderIndex = start + i) })
        // pageCount is recomputed from the loaded pages plus the new files rather than
        // incremented.
        dao.updateDocument(doc.document.copy(pageCount = doc.pages.size + files.size, updatedAt = System.currentTimeMillis()))
    }

    /** A changed register puts the document at the end of the target register's custom order. */
    suspend fun updateDocument(id: Long, name: String, registerId: Long, tags: List<String>) {
        val doc = dao.getDocument(id)?.document ?: return
        // Staying in the same register keeps both orders; a changed register takes the target's
        // next order for orderIndex and customOrder alike, putting the document at the end.
        val order = if (doc.registerId == registerId) doc.orderIndex else dao.nextDocumentOrder(registerId)
        dao.updateDocument(
            doc.copy(
                name = name.trim().ifBlank { doc.name }, registerId = registerId, orderIndex = order,
                customOrder = if (doc.registerId == registerId) doc.customOrder else order,
                updatedAt = System.currentTimeMillis(),
            )
        )
        // Tags are replaced as a whole: all are deleted, then the cleaned new list is inserted, so
        // an empty list leaves the document untagged.
        dao.deleteTagsForDocument(id)
        insertTags(id, tags)
    }

    suspend fun moveDocument(id: Long, registerId: Long) {
        // Only the new orderIndex is passed to the DAO here, not a customOrder.
        val order = dao.nextDocumentOrder(registerId)
        dao.moveDocument(id, registerId, orderIndex = order)
    }

    suspend fun deleteDocument(id: Long) {
        val doc = dao.getDocument(id) ?: return
        // Image files are deleted first, on IO; then the rows, pages and tags before the document
        // itself.
        withContext(Dispatchers.IO) { doc.pages.forEach { deleteFiles(it.filePath, it.originalFilePath) } }
        dao.deletePagesForDocument(id)
        dao.deleteTagsForDocument(id)
        dao.deleteDocument(id)
    }

    suspend fun setDocumentFavorite(id: Long, favorite: Boolean) = dao.setDocumentFavorite(id, favorite)

    suspend fun reorderDocuments(ids: List<Long>) = dao.reorderDocuments(ids)

    /**
     * rotatePageImage skips a page whose image can't be decoded; updatedAt is bumped once at the
     * end either way.
     */
    suspend fun rotateDocument(id: Long) {
        val doc = dao.getDocument(id) ?: return
        doc.pages.forEach { rotatePageImage(it) }
        touchDocument(id)
    }

    suspend fun rotatePage(pageId: Long) {
        val page = dao.getPage(pageId) ?: return
        rotatePageImage(page)
        touchDocument(page.documentId)
    }

    /** Scanned pages not saved yet: each image turned 90° clockwise into a new file in cacheDir. */
    suspend fun rotateUris(uris: List<Uri>): List<Uri> = withContext(Dispatchers.IO) {
        // A URI that can't be opened or decoded throws FileNotFoundException and ends the whole
        // call.
        uris.map { uri ->
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw FileNotFoundException("Bild nicht lesbar: $uri")
            val file = File(context.cacheDir, "rotated_${UUID.randomUUID()}.jpg")
            writeJpeg(rotated(bitmap), file)
            Uri.fromFile(file)
        }
    }

    /** The remaining pages are renumbered 0..n-1 in their order. */
    suspend fun deletePage(pageId: Long) {
        val page = dao.getPage(pageId) ?: return
        // Files go before the row, while their paths are still known from the loaded page.
        withContext(Dispatchers.IO) { deleteFiles(page.filePath, page.originalFilePath) }
        dao.deletePage(pageId)
        // Example: pages 0, 1, 2, 3 with index 1 deleted leave 0, 2, 3, which become 0, 1, 2; only
        // rows whose index changed are written.
        val remaining = dao.getPagesForDocument(page.documentId).sortedWith(DeletePageComparator())
        remaining.forEachIndexed { index, p -> if (p.orderIndex != index) dao.updatePageOrder(p.id, index) }
        dao.getDocument(page.documentId)?.let {
            // pageCount is set from the remaining pages rather than decremented.
            dao.updateDocument(it.document.copy(pageCount = remaining.size, updatedAt = System.currentTimeMillis()))
        }
    }

    suspend fun reorderPages(documentId: Long, orderedIds: List<Long>) {
        // orderedIds gives the pages in their new order; the document's updatedAt moves
        // afterwards.
        dao.reorderPages(orderedIds)
        touchDocument(documentId)
    }

    suspend fun getPage(pageId: Long): PageEntity? = dao.getPage(pageId)

    /**
     * The first edit keeps the current image as the page's original; later edits keep that
     * original and replace only the previous edited file.
     */
    suspend fun saveEditedPage(pageId: Long, bitmap: Bitmap) {
        val page = dao.getPage(pageId) ?: return
        // The new file is written and the row updated before any old file is deleted, so the page
        // always points at an existing image.
        val file = withContext(Dispatchers.IO) { writePageFile(bitmap) }
        // The first pre-edit image stays the original across all later edits.
        val original = page.originalFilePath ?: page.filePath
        dao.updatePage(page.copy(filePath = file.absolutePath, originalFilePath = original))
        // Example: the first edit of a.jpg writes b.jpg and keeps a.jpg as original, so nothing is
        // deleted; a second edit writes c.jpg and deletes b.jpg, which isn't the original.
        if (page.filePath != original) withContext(Dispatchers.IO) { deleteFiles(page.filePath) }
        touchDocument(page.documentId)
    }

    /**
     * Every character that isn't a Unicode letter, ASCII digit, space, dot, underscore or hyphen
     * becomes '_': "Rechnung: 3/24" gives "Rechnung_ 3_24"; a name that trims to blank becomes
     * "Dokument".
     */
    fun sanitizeFileName(name: String): String =
        name.replace(Regex("[^\\p{L}0-9 ._-]"), "_").trim().ifBlank { "Dokument" }

    /** Null when the file is missing or no image. */
    fun decodeBitmap(path: String): Bitmap? = BitmapFactory.decodeFile(path)

    /** Copies the content behind [uri] into a new page file. */
    internal fun copyIntoPageFile(uri: Uri, resolver: ContentResolver = context.contentResolver): File {
        val file = File(pagesDir, "${UUID.randomUUID()}.jpg")
        // A null stream throws before anything is written into the new file.
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException("Seite nicht lesbar: $uri")
        // use closes both streams even when the copy throws.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }

    /** Writes [bitmap] as JPEG into a new page file. */
    internal fun writePageFile(bitmap: Bitmap): File =
        File(pagesDir, "${UUID.randomUUID()}.jpg").also { writeJpeg(bitmap, it) }

    /**
     * Saves the page files (in this order) as a new document at the end of the register; a blank
     * name becomes "Scan dd.MM.yyyy HH:mm". Tags are trimmed, non-blank and distinct.
     */
    internal suspend fun createDocumentFromFiles(registerId: Long, name: String, files: List<File>, tags: List<String> = emptyList()): Long {
        // The order is read before the insert so the new document lands at the end; orderIndex and
        // customOrder start equal.
        val order = dao.nextDocumentOrder(registerId)
        val title = name.trim().ifBlank { "Scan " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date()) }
        val id = dao.insertDocument(
            DocumentEntity(registerId = registerId, name = title, pageCount = files.size, orderIndex = order, customOrder = order)
        )
        // Pages are numbered 0..n-1 in the order of files, using the id the insert returned.
        dao.insertPages(files.mapIndexed { i, file -> PageEntity(documentId = id, filePath = file.absolutePath, orderIndex = i) })
        insertTags(id, tags)
        return id
    }

    /**
     * All or nothing: if any copy throws, the files copied so far are deleted and the exception is
     * rethrown, so a caller never gets a partial list.
     */
    private suspend fun copyIntoPageFiles(uris: List<Uri>): List<File> = withContext(Dispatchers.IO) {
        val files = mutableListOf<File>()
        try {
            uris.forEach { files += copyIntoPageFile(it) }
        } catch (e: Exception) {
            files.forEach { it.delete() }
            throw e
        }
        files
    }

    private suspend fun insertTags(documentId: Long, tags: List<String>) {
        // Example: [" a ", "", "a", "b "] becomes ["a", "b"]; an empty result skips the insert.
        val clean = tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (clean.isNotEmpty()) dao.insertTags(clean.map { TagEntity(documentId = documentId, tag = it) })
    }

    /**
     * Only updatedAt changes, which gives the document screen new item keys; a missing document is
     * ignored.
     */
    private suspend fun touchDocument(id: Long) {
        dao.getDocument(id)?.let { dao.updateDocument(it.document.copy(updatedAt = System.currentTimeMillis())) }
    }

    /**
     * Turns the page image 90° clockwise into a new file, and a kept original with it, so that the
     * page editor, which starts from the original, shows the turn too. The old files go.
     */
    private suspend fun rotatePageImage(page: PageEntity) {
        val rotatedPage = withContext(Dispatchers.IO) {
            // An undecodable image gives null, which ends rotatePageImage without touching the row
            // or any file.
            val bitmap = decodeBitmap(page.filePath) ?: return@withContext null
            // The original is rotated only if it exists and decodes; otherwise the old original
            // path is kept below.
            val original = page.originalFilePath?.let { path -> decodeBitmap(path)?.let { writePageFile(rotated(it)).absolutePath } }
            page.copy(filePath = writePageFile(rotated(bitmap)).absolutePath, originalFilePath = original ?: page.originalFilePath)
        } ?: return
        dao.updatePage(rotatedPage)
        withContext(Dispatchers.IO) {
            // The old edited file is always deleted; the old original only when a rotated copy
            // replaced it, so an original that failed to decode is kept.
            deleteFiles(page.filePath, page.originalFilePath.takeIf { it != rotatedPage.originalFilePath })
        }
    }

    /**
     * postRotate(90f) turns clockwise in Android's y-down coordinates; a 1000×1400 bitmap becomes
     * 1400×1000, and filter = true smooths the result.
     */
    private fun rotated(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(90f) }, true)

    /**
     * JPEG at quality 90; use closes the stream even if compress throws.
     */
    private fun writeJpeg(bitmap: Bitmap, file: File) {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Null paths are skipped and a failed delete is ignored.
     */
    private fun deleteFiles(vararg paths: String?) {
        paths.filterNotNull().forEach { File(it).delete() }
    }

    /** Reads the page image with ML Kit and stores the trimmed text on the page. */
    suspend fun recognizePageText(pageId: Long): String {
        val page = dao.getPage(pageId) ?: throw IllegalArgumentException("Seite nicht gefunden.")
        // A missing or undecodable file throws before ML Kit is called.
        val bitmap = withContext(Dispatchers.IO) { decodeBitmap(page.filePath) }
            ?: throw FileNotFoundException("Seitenbild nicht lesbar.")
        // Turns ML Kit's Task callbacks into a suspend call; both listener classes get cont, so
        // the text or the failure reaches the coroutine through them. The bitmap is passed with
        // rotation 0, so it is read as stored.
        val text = suspendCancellableCoroutine<String> { cont ->
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                .process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(SuccessListenerAdapter { RecognizedTextListener(cont)(it as Text) })
                .addOnFailureListener(RecognitionFailureListener(cont))
        }
        // Stored on the page, then returned so the caller can show it at once.
        dao.updatePageOcrText(pageId, text)
        return text
    }

    suspend fun exportPdf(document: DocumentWithDetails, options: PdfExportOptions): Uri =
        withContext(Dispatchers.IO) { PdfExportTask(document, this@SelvotixOfficeDigitizerRepository, options).run() }

    /** Prints the exported PDF on the paper the options name. */
    suspend fun printDocument(activity: Activity, document: DocumentWithDetails, options: PdfExportOptions) {
        val uri = exportPdf(document, options)
        // Maps the app's page sizes to print media sizes; landscape turns the chosen size with
        // asLandscape.
        val mediaSize = when (options.pageSize) {
            PdfPageSize.A3 -> PrintAttributes.MediaSize.ISO_A3
            PdfPageSize.A4 -> PrintAttributes.MediaSize.ISO_A4
            PdfPageSize.A5 -> PrintAttributes.MediaSize.ISO_A5
            PdfPageSize.LETTER -> PrintAttributes.MediaSize.NA_LETTER
            PdfPageSize.LEGAL -> PrintAttributes.MediaSize.NA_LEGAL
        }.let { if (options.orientation == PdfOrientation.LANDSCAPE) it.asLandscape() else it }
        // The PDF was exported on IO; the print task runs on the main dispatcher, and
        // Main.immediate skips a redispatch when already there.
        withContext(Dispatchers.Main.immediate) {
            PrintDocumentTask(activity, this@SelvotixOfficeDigitizerRepository, uri, document, mediaSize).run()
        }
    }

    /** Every page of the PDF becomes a page of a new document in the first register, named after the file. */
    suspend fun importPickedPdf(uri: Uri, resolver: ContentResolver): Long {
        // The display name comes from the provider; with no row or a null cursor the Uri's last
        // path segment is used, or an empty name, which createDocumentFromFiles turns into a Scan
        // title.
        val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
        // Example: "Vertrag.PDF" becomes "Vertrag"; dropLast(4) removes just the extension.
        val name = if (fileName.endsWith(".pdf", ignoreCase = true)) fileName.dropLast(4) else fileName
        val files = withContext(Dispatchers.IO) {
            // PdfRenderer takes a seekable file descriptor, hence openFileDescriptor rather than a
            // stream.
            val input = resolver.openFileDescriptor(uri, "r") ?: throw FileNotFoundException("PDF nicht lesbar: $uri")
            PdfRenderer(input).use { renderer ->
                (0 until renderer.pageCount).map { index ->
                    renderer.openPage(index).use { page ->
                        // Twice the page's size in points (144 dpi), on white as PDF pages are.
                        val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // Each page is written and its bitmap recycled before the next page is
                        // opened, so only one page bitmap is held at a time.
                        writePageFile(bitmap).also { bitmap.recycle() }
                    }
                }
            }
        }
        // The register is ensured only after rendering; the document goes to the first register in
        // the DAO's order.
        ensureDefaultRegister()
        return createDocumentFromFiles(dao.getAllRegisters().first().id, name, files)
    }

    /** Writes registers, documents, pages, tags and page images into one zip file. */
    suspend fun createBackup(targetUri: Uri): Unit = withContext(Dispatchers.IO) {
        val documents = dao.getAllDocumentsWithDetails()
        // In the JSON, pages are grouped by document, each group sorted with
        // CreateBackupPageComparator.
        val pages = documents.flatMap { it.pages.sortedWith(CreateBackupPageComparator()) }
        val data = JSONObject()
            .put("format", BACKUP_FORMAT)
            .put("registers", JSONArray(dao.getAllRegisters().map {
                // sortMode is stored by enum name and read back with valueOf, so renaming a
                // constant breaks restoring older backups. put with a null value leaves the key
                // out, which readBackup's isNull check reads as null.
                JSONObject().put("id", it.id).put("name", it.name).put("colorKey", it.colorKey).put("orderIndex", it.orderIndex)
                    .put("isFavorite", it.isFavorite).put("sortMode", it.sortMode.name).put("createdAt", it.createdAt)
            }))
            .put("documents", JSONArray(documents.map { it.document }.map {
                JSONObject().put("id", it.id).put("registerId", it.registerId).put("name", it.name)
                    .put("customerName", it.customerName).put("description", it.description).put("pageCount", it.pageCount)
                    .put("orderIndex", it.orderIndex).put("customOrder", it.customOrder).put("isFavorite", it.isFavorite)
                    .put("createdAt", it.createdAt).put("updatedAt", it.updatedAt)
            }))
            .put("pages", JSONArray(pages.map {
                // Image paths aren't stored; each page names its zip entries by page id, and
                // "original" is left out when the page has no kept original.
                JSONObject().put("id", it.id).put("documentId", it.documentId).put("orderIndex", it.orderIndex)
                    .put("ocrText", it.ocrText).put("file", "images/${it.id}.jpg")
                    .put("original", it.originalFilePath?.let { _ -> "images/${it.id}-original.jpg" })
            }))
            .put("tags", JSONArray(documents.flatMap { it.tags }.map {
                JSONObject().put("id", it.id).put("documentId", it.documentId).put("tag", it.tag)
            }))
        // All JSON is built before the target is opened, so a failing database read writes
        // nothing.
        val output = context.contentResolver.openOutputStream(targetUri) ?: throw FileNotFoundException("Sicherung nicht schreibbar.")
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry(BACKUP_DATA))
            // toByteArray writes UTF-8, matching decodeToString in restoreBackup.
            zip.write(data.toString().toByteArray())
            // Image entries follow the data entry; a page whose file is missing gets no entry, and
            // on restore its filePath becomes empty.
            documents.flatMap { it.pages }.sortedWith(CreateBackupImagesPageComparator()).forEach { page ->
                listOf("images/${page.id}.jpg" to page.filePath, "images/${page.id}-original.jpg" to page.originalFilePath)
                    .forEach { (entry, path) ->
                        val file = path?.let { File(it) }?.takeIf { it.isFile } ?: return@forEach
                        zip.putNextEntry(ZipEntry(entry))
                        file.inputStream().use { it.copyTo(zip) }
                    }
            }
        }
    }

    /**
     * Replaces all data with the backup's, ids kept; the images come back under new paths. A file
     * that is no backup of this app fails before anything is changed.
     */
    suspend fun restoreBackup(sourceUri: Uri): Unit = withContext(Dispatchers.IO) {
        // Listed before the zip is read, so only the files that existed beforehand are deleted at
        // the end and the newly extracted images stay.
        val oldFiles = pagesDir.listFiles().orEmpty()
        val images = mutableMapOf<String, File>()
        // Everything that can fail on a bad file happens inside this try, before any table is
        // cleared.
        val backup = try {
            var data: JSONObject? = null
            val input = context.contentResolver.openInputStream(sourceUri) ?: throw FileNotFoundException("Sicherung nicht lesbar.")
            ZipInputStream(input).use { zip ->
                generateSequence { zip.nextEntry }.forEach { entry ->
                    if (entry.name == BACKUP_DATA) data = JSONObject(zip.readBytes().decodeToString())
                    else if (entry.name.startsWith("images/")) images[entry.name] =
                        File(pagesDir, "${UUID.randomUUID()}.jpg").also { file -> file.outputStream().use { zip.copyTo(it) } }
                }
            }
            // A missing data entry or any other format string fails here with NO_BACKUP as an
            // IllegalArgumentException.
            require(data?.optString("format") == BACKUP_FORMAT) { NO_BACKUP }
            // data is non-null past the require above.
            readBackup(data!!, images)
        } catch (e: Exception) {
            // The images just extracted are deleted and the existing data stays untouched; zip and
            // JSON parse errors become the same "no backup" message, other errors pass unchanged.
            images.values.forEach { it.delete() }
            throw if (e is ZipException || e is JSONException) IllegalArgumentException(NO_BACKUP, e) else e
        }
        // Children are cleared before their parents: tags, pages, documents, registers.
        dao.clearTags()
        dao.clearPages()
        dao.clearDocuments()
        dao.clearRegisters()
        // Parents are inserted before children, so each foreign key finds its row; the backup's
        // ids are kept.
        backup.registers.forEach { dao.insertRegister(it) }
        backup.documents.forEach { dao.insertDocument(it) }
        // The pages are sorted with RestoreBackupPageComparator before one batch insert.
        dao.insertPages(backup.pages.sortedWith(RestoreBackupPageComparator()))
        dao.insertTags(backup.tags)
        // The old page images are deleted only after all new rows are in.
        oldFiles.forEach { it.delete() }
    }

    private class Backup(val registers: List<RegisterEntity>, val documents: List<DocumentEntity>, val pages: List<PageEntity>, val tags: List<TagEntity>)

    /** The entities of a backup's data entry; [images] maps the entry names to the restored files. */
    private fun readBackup(data: JSONObject, images: Map<String, File>): Backup {
        /**
         * Null for a missing key or a JSON null; createBackup leaves null fields out as missing
         * keys.
         */
        fun JSONObject.text(key: String) = if (isNull(key)) null else getString(key)
        /**
         * A missing array or a wrong element type throws JSONException, which restoreBackup
         * reports as no backup.
         */
        fun <T> list(key: String, entity: (JSONObject) -> T) = data.getJSONArray(key).let { a -> (0 until a.length()).map { entity(a.getJSONObject(it)) } }
        /**
         * An entry name that isn't in the zip gives null.
         */
        fun image(entry: String?) = entry?.let { images[it]?.absolutePath }
        return Backup(
            list("registers") {
                // Positional constructor calls: the argument order must match the entity's
                // property order.
                RegisterEntity(it.getLong("id"), it.getString("name"), it.text("colorKey"), it.getInt("orderIndex"),
                    it.getBoolean("isFavorite"), RegisterSortMode.valueOf(it.getString("sortMode")), it.getLong("createdAt"))
            },
            list("documents") {
                DocumentEntity(it.getLong("id"), it.getLong("registerId"), it.getString("name"), it.text("customerName"),
                    it.text("description"), it.getInt("pageCount"), it.getInt("orderIndex"), it.getInt("customOrder"),
                    it.getBoolean("isFavorite"), it.getLong("createdAt"), it.getLong("updatedAt"))
            },
            list("pages") {
                // A page whose image wasn't in the zip gets an empty filePath; the original stays
                // null when absent.
                PageEntity(it.getLong("id"), it.getLong("documentId"), image(it.getString("file")).orEmpty(), it.getInt("orderIndex"),
                    image(it.text("original")), it.text("ocrText"))
            },
            list("tags") { TagEntity(it.getLong("id"), it.getLong("documentId"), it.getString("tag")) },
        )
    }

    /** Makes [newUri] the export folder and writes every page image there, removing the copies in [oldUri]. */
    suspend fun migrateExport(oldUri: String?, newUri: String): Int = withContext(Dispatchers.IO) {
        // The setting is saved before the folder is checked, so it changes even if the copy later
        // fails.
        AppSettings.setExportDir(context, newUri)
        val target = DocumentFile.fromTreeUri(context, Uri.parse(newUri)) ?: throw FileNotFoundException("Exportordner nicht verfügbar.")
        // An old folder equal to the new one is ignored, so the files just written there aren't
        // deleted again.
        val old = oldUri?.takeIf { it != newUri }?.let { DocumentFile.fromTreeUri(context, Uri.parse(it)) }
        var count = 0
        dao.getAllDocumentsWithDetails().forEach { document ->
            val base = sanitizeFileName(document.document.name)
            // Numbering follows MigrateExportPageComparator from 1: a document "Rechnung" gets
            // Rechnung_1.jpg, Rechnung_2.jpg and so on.
            document.pages.sortedWith(MigrateExportPageComparator()).forEachIndexed { index, page ->
                val source = File(page.filePath).takeIf { it.isFile } ?: return@forEachIndexed
                val name = "${base}_${index + 1}.jpg"
                // An existing file of that name is deleted first, as createFile may otherwise pick
                // a different name.
                target.findFile(name)?.delete()
                val file = target.createFile("image/jpeg", name) ?: throw FileNotFoundException("$name nicht anlegbar.")
                val output = context.contentResolver.openOutputStream(file.uri) ?: throw FileNotFoundException("$name nicht schreibbar.")
                output.use { out -> source.inputStream().use { it.copyTo(out) } }
                // The old folder's copy goes only after the new one is written.
                old?.findFile(name)?.delete()
                count++
            }
        }
        // Brings the .nomedia marker in line for the new folder.
        syncGalleryVisibility()
        // The number of page images written.
        count
    }

    suspend fun setGalleryVisible(visible: Boolean) {
        // Saved first, because syncGalleryVisibility reads the setting back.
        AppSettings.setGalleryVisible(context, visible)
        syncGalleryVisibility()
    }

    /** A ".nomedia" file in the export folder hides its images from the gallery. */
    suspend fun syncGalleryVisibility(): Unit = withContext(Dispatchers.IO) {
        // With no export folder set, or one that can't be opened, there is nothing to do.
        val folder = AppSettings.getExportDir(context)?.let { DocumentFile.fromTreeUri(context, Uri.parse(it)) } ?: return@withContext
        val marker = folder.findFile(".nomedia")
        // Visible deletes the marker; hidden creates it only when absent, so repeated calls don't
        // add another.
        if (AppSettings.isGalleryVisible(context)) marker?.delete()
        else if (marker == null) folder.createFile("application/octet-stream", ".nomedia")
    }

}

/**
 * Name of the zip entry holding the JSON data.
 */
private const val BACKUP_DATA = "selvotix-backup.json"
/**
 * createBackup writes this as "format"; restoreBackup rejects any other value.
 */
private const val BACKUP_FORMAT = "selvotix-office-digitizer-backup/1"
/**
 * Used both for a wrong format and for zip or JSON parse errors.
 */
private const val NO_BACKUP = "Die Datei ist keine Sicherung dieser App."
