package com.selvotix.officedigitizer.data.repository

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDao
import com.selvotix.officedigitizer.data.model.DocumentEntity
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.model.RegisterSortMode
import com.selvotix.officedigitizer.data.model.RegisterSummary
import com.selvotix.officedigitizer.data.model.TagEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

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
    fun searchDocuments(query: String): Flow<List<DocumentWithDetails>> = dao.searchDocuments(query.trim())
    fun observeRegister(id: Long): Flow<RegisterEntity?> = dao.observeRegister(id)
    fun observeDocuments(registerId: Long): Flow<List<DocumentWithDetails>> = dao.observeDocumentsByRegister(registerId)
    fun observeDocument(id: Long): Flow<DocumentWithDetails?> = dao.observeDocument(id)

    suspend fun ensureDefaultRegister() {
        if (dao.registerCount() == 0) createRegister("Allgemein")
    }

    suspend fun createRegister(name: String): Long =
        dao.insertRegister(RegisterEntity(name = name, orderIndex = dao.nextRegisterOrder()))

    suspend fun renameRegister(id: Long, name: String) {
        dao.getRegister(id)?.let { dao.updateRegister(it.copy(name = name)) }
    }

    suspend fun setRegisterFavorite(id: Long, favorite: Boolean) {
        dao.getRegister(id)?.let { dao.updateRegister(it.copy(isFavorite = favorite)) }
    }

    suspend fun setRegisterSortMode(id: Long, mode: RegisterSortMode) {
        dao.getRegister(id)?.let { dao.updateRegister(it.copy(sortMode = mode)) }
    }

    suspend fun reorderRegisters(ids: List<Long>) = dao.reorderRegisters(ids)

    suspend fun deleteRegister(id: Long) {
        dao.observeDocumentsByRegister(id).first().forEach { deleteDocument(it.document.id) }
        dao.deleteRegister(id)
    }

    suspend fun createDocument(registerId: Long, name: String, pageUris: List<Uri>, tags: List<String>): Long =
        createDocumentFromFiles(registerId, name, copyIntoPageFiles(pageUris), tags)

    suspend fun appendPages(documentId: Long, uris: List<Uri>) {
        val doc = dao.getDocument(documentId) ?: return
        val files = copyIntoPageFiles(uris)
        val start = (doc.pages.maxOfOrNull { it.orderIndex } ?: -1) + 1
        dao.insertPages(files.mapIndexed { i, file -> PageEntity(documentId = documentId, filePath = file.absolutePath, orderIndex = start + i) })
        dao.updateDocument(doc.document.copy(pageCount = doc.pages.size + files.size, updatedAt = System.currentTimeMillis()))
    }

    /** A changed register puts the document at the end of the target register's custom order. */
    suspend fun updateDocument(id: Long, name: String, registerId: Long, tags: List<String>) {
        val doc = dao.getDocument(id)?.document ?: return
        val order = if (doc.registerId == registerId) doc.orderIndex else dao.nextDocumentOrder(registerId)
        dao.updateDocument(
            doc.copy(
                name = name.trim().ifBlank { doc.name }, registerId = registerId, orderIndex = order,
                customOrder = if (doc.registerId == registerId) doc.customOrder else order,
                updatedAt = System.currentTimeMillis(),
            )
        )
        dao.deleteTagsForDocument(id)
        insertTags(id, tags)
    }

    suspend fun moveDocument(id: Long, registerId: Long) {
        val order = dao.nextDocumentOrder(registerId)
        dao.moveDocument(id, registerId, customOrder = order)
        dao.updateDocumentOrder(id, order)
    }

    suspend fun deleteDocument(id: Long) {
        val doc = dao.getDocument(id) ?: return
        withContext(Dispatchers.IO) { doc.pages.forEach { deleteFiles(it.filePath, it.originalFilePath) } }
        dao.deletePagesForDocument(id)
        dao.deleteTagsForDocument(id)
        dao.deleteDocument(id)
    }

    suspend fun setDocumentFavorite(id: Long, favorite: Boolean) = dao.setDocumentFavorite(id, favorite)

    suspend fun reorderDocuments(ids: List<Long>) = dao.reorderDocuments(ids)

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
        withContext(Dispatchers.IO) { deleteFiles(page.filePath, page.originalFilePath) }
        dao.deletePage(pageId)
        val remaining = dao.getPagesForDocument(page.documentId).sortedWith(DeletePageComparator())
        remaining.forEachIndexed { index, p -> if (p.orderIndex != index) dao.updatePageOrder(p.id, index) }
        dao.getDocument(page.documentId)?.let {
            dao.updateDocument(it.document.copy(pageCount = remaining.size, updatedAt = System.currentTimeMillis()))
        }
    }

    suspend fun reorderPages(documentId: Long, orderedIds: List<Long>) {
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
        val file = withContext(Dispatchers.IO) { writePageFile(bitmap) }
        val original = page.originalFilePath ?: page.filePath
        dao.updatePage(page.copy(filePath = file.absolutePath, originalFilePath = original))
        if (page.filePath != original) withContext(Dispatchers.IO) { deleteFiles(page.filePath) }
        touchDocument(page.documentId)
    }

    fun sanitizeFileName(name: String): String =
        name.replace(Regex("[^\\p{L}0-9 ._-]"), "_").trim().ifBlank { "Dokument" }

    /** Read through a stream: decodeFile's own close needs --add-opens java.base/java.io under Robolectric. */
    fun decodeBitmap(path: String): Bitmap? =
        File(path).takeIf { it.isFile }?.inputStream()?.use { BitmapFactory.decodeStream(it) }

    /** Copies the content behind [uri] into a new page file. */
    internal fun copyIntoPageFile(uri: Uri, resolver: ContentResolver = context.contentResolver): File {
        val file = File(pagesDir, "${UUID.randomUUID()}.jpg")
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException("Seite nicht lesbar: $uri")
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
        val order = dao.nextDocumentOrder(registerId)
        val title = name.trim().ifBlank { "Scan " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date()) }
        val id = dao.insertDocument(
            DocumentEntity(registerId = registerId, name = title, pageCount = files.size, orderIndex = order, customOrder = order)
        )
        dao.insertPages(files.mapIndexed { i, file -> PageEntity(documentId = id, filePath = file.absolutePath, orderIndex = i) })
        insertTags(id, tags)
        return id
    }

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
        val clean = tags.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (clean.isNotEmpty()) dao.insertTags(clean.map { TagEntity(documentId = documentId, tag = it) })
    }

    private suspend fun touchDocument(id: Long) {
        dao.getDocument(id)?.let { dao.updateDocument(it.document.copy(updatedAt = System.currentTimeMillis())) }
    }

    /**
     * Turns the page image 90° clockwise into a new file, and a kept original with it, so that the
     * page editor, which starts from the original, shows the turn too. The old files go.
     */
    private suspend fun rotatePageImage(page: PageEntity) {
        val rotatedPage = withContext(Dispatchers.IO) {
            val bitmap = decodeBitmap(page.filePath) ?: return@withContext null
            val original = page.originalFilePath?.let { path -> decodeBitmap(path)?.let { writePageFile(rotated(it)).absolutePath } }
            page.copy(filePath = writePageFile(rotated(bitmap)).absolutePath, originalFilePath = original ?: page.originalFilePath)
        } ?: return
        dao.updatePage(rotatedPage)
        withContext(Dispatchers.IO) {
            deleteFiles(page.filePath, page.originalFilePath.takeIf { it != rotatedPage.originalFilePath })
        }
    }

    private fun rotated(bitmap: Bitmap): Bitmap =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(90f) }, true)

    private fun writeJpeg(bitmap: Bitmap, file: File) {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun deleteFiles(vararg paths: String?) {
        paths.filterNotNull().forEach { File(it).delete() }
    }

    suspend fun recognizePageText(pageId: Long): String = TODO()
    suspend fun exportPdf(document: DocumentWithDetails, options: PdfExportOptions): Uri = TODO()
    suspend fun printDocument(activity: Activity, document: DocumentWithDetails, options: PdfExportOptions): Unit = TODO()
    suspend fun importPickedPdf(uri: Uri, resolver: ContentResolver): Long = TODO()
    suspend fun createBackup(targetUri: Uri): Unit = TODO()
    suspend fun restoreBackup(sourceUri: Uri): Unit = TODO()
    suspend fun migrateExport(oldUri: String?, newUri: String): Int = TODO()
    suspend fun setGalleryVisible(visible: Boolean): Unit = TODO()
    suspend fun syncGalleryVisibility(): Unit = TODO()
}
