package com.selvotix.officedigitizer.data.repository

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDao
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.model.RegisterSortMode
import com.selvotix.officedigitizer.data.model.RegisterSummary
import kotlinx.coroutines.flow.Flow

// SKELETON: signatures only, bodies to be written.
class SelvotixOfficeDigitizerRepository(
    val context: Context,
    private val dao: SelvotixOfficeDigitizerDao,
) {
    fun getRegisterSummaries(): Flow<List<RegisterSummary>> = TODO()
    fun getAllTags(): Flow<List<String>> = TODO()
    fun searchDocuments(query: String): Flow<List<DocumentWithDetails>> = TODO()
    fun observeRegister(id: Long): Flow<RegisterEntity?> = TODO()
    fun observeDocuments(registerId: Long): Flow<List<DocumentWithDetails>> = TODO()
    fun observeDocument(id: Long): Flow<DocumentWithDetails?> = TODO()
    suspend fun ensureDefaultRegister(): Unit = TODO()
    suspend fun createRegister(name: String): Long = TODO()
    suspend fun renameRegister(id: Long, name: String): Unit = TODO()
    suspend fun setRegisterFavorite(id: Long, favorite: Boolean): Unit = TODO()
    suspend fun setRegisterSortMode(id: Long, mode: RegisterSortMode): Unit = TODO()
    suspend fun reorderRegisters(ids: List<Long>): Unit = TODO()
    suspend fun deleteRegister(id: Long): Unit = TODO()
    suspend fun createDocument(registerId: Long, name: String, pageUris: List<Uri>, tags: List<String>): Long = TODO()
    suspend fun appendPages(documentId: Long, uris: List<Uri>): Unit = TODO()
    suspend fun updateDocument(id: Long, name: String, registerId: Long, tags: List<String>): Unit = TODO()
    suspend fun moveDocument(id: Long, registerId: Long): Unit = TODO()
    suspend fun deleteDocument(id: Long): Unit = TODO()
    suspend fun setDocumentFavorite(id: Long, favorite: Boolean): Unit = TODO()
    suspend fun reorderDocuments(ids: List<Long>): Unit = TODO()
    suspend fun rotateDocument(id: Long): Unit = TODO()
    suspend fun rotatePage(pageId: Long): Unit = TODO()
    suspend fun rotateUris(uris: List<Uri>): List<Uri> = TODO()
    suspend fun deletePage(pageId: Long): Unit = TODO()
    suspend fun reorderPages(documentId: Long, orderedIds: List<Long>): Unit = TODO()
    suspend fun getPage(pageId: Long): PageEntity? = TODO()
    suspend fun saveEditedPage(pageId: Long, bitmap: Bitmap): Unit = TODO()
    fun sanitizeFileName(name: String): String = TODO()
    fun decodeBitmap(path: String): Bitmap? = TODO()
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
