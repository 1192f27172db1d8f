/*
 * Room queries for registers, documents, pages and tags: Flow queries re-emit whenever their
 * tables change, and suspend queries serve one-off reads and writes. Lists sort by orderIndex,
 * with createdAt or updatedAt breaking ties. New rows take an index from nextRegisterOrder or
 * nextDocumentOrder, and the reorder helpers rewrite indexes from list positions. Pages, tags and
 * whole tables each have their own delete queries.
 */
package com.selvotix.officedigitizer.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.selvotix.officedigitizer.data.model.DocumentEntity
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.model.RegisterSummary
import com.selvotix.officedigitizer.data.model.TagEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SelvotixOfficeDigitizerDao {
    /**
     * Re-emits the full list on every change to document_registers; registers sharing an
     * orderIndex come out oldest first.
     */
    @Transaction
    @Query("SELECT * FROM document_registers ORDER BY orderIndex ASC, createdAt ASC")
    fun observeRegisters(): Flow<List<RegisterEntity>>

    /**
     * The LEFT JOIN keeps registers with no documents. They come back with documentCount 0,
     * pageCount 0 via COALESCE, and lastUpdatedAt null. The summary's register is loaded in the
     * same transaction, so a register deleted meanwhile cannot leave it empty.
     */
    @Transaction
    @Query(
        """
        SELECT r.id, r.name, r.colorKey, COUNT(d.id) AS documentCount,
               COALESCE(SUM(d.pageCount), 0) AS pageCount,
               MAX(d.updatedAt) AS lastUpdatedAt
        FROM document_registers r
        LEFT JOIN documents d ON d.registerId = r.id
        GROUP BY r.id
        ORDER BY r.orderIndex ASC, r.createdAt ASC
        """
    )
    /**
     * Example: a register holding documents of 3 and 5 pages yields documentCount 2, pageCount 8
     * and the later of the two updatedAt values.
     */
    fun observeRegisterSummaries(): Flow<List<RegisterSummary>>

    @Query("SELECT * FROM document_registers ORDER BY orderIndex ASC, createdAt ASC")
    suspend fun getAllRegisters(): List<RegisterEntity>

    @Query("SELECT COUNT(*) FROM document_registers")
    suspend fun registerCount(): Int

    /**
     * Emits null while no register has this id, including after it is deleted.
     */
    @Query("SELECT * FROM document_registers WHERE id = :id")
    fun observeRegister(id: Long): Flow<RegisterEntity?>

    @Query("SELECT * FROM document_registers WHERE id = :id")
    suspend fun getRegister(id: Long): RegisterEntity?

    @Insert
    suspend fun insertRegister(register: RegisterEntity): Long

    /**
     * Matches the row by primary key; an entity whose id is in no row changes nothing.
     */
    @Update
    suspend fun updateRegister(register: RegisterEntity)

    @Query("DELETE FROM document_registers WHERE id = :id")
    suspend fun deleteRegister(id: Long)

    /**
     * Within a register, documents sharing an orderIndex come out most recently updated first.
     */
    @Transaction
    @Query("SELECT * FROM documents WHERE registerId = :registerId ORDER BY orderIndex ASC, updatedAt DESC")
    fun observeDocumentsByRegister(registerId: Long): Flow<List<DocumentWithDetails>>

    /**
     * The LEFT JOIN gives one row per tag, so DISTINCT folds a document matched through several
     * tags into one, while untagged documents can still match on their text fields. An empty query
     * makes the pattern '%%', which matches any non-null value, and a typed % or _ acts as a
     * wildcard.
     */
    @Query(
        """
        SELECT DISTINCT d.* FROM documents d
        LEFT JOIN document_tags t ON t.documentId = d.id
        WHERE d.title LIKE '%' || :query || '%'
           OR d.customerName LIKE '%' || :query || '%'
           OR d.description LIKE '%' || :query || '%'
           OR t.tag LIKE '%' || :query || '%'
        ORDER BY d.updatedAt DESC
        """
    )
    fun searchDocuments(query: String): Flow<List<DocumentWithDetails>>

    @Transaction
    @Query("SELECT * FROM documents WHERE id = :id")
    suspend fun getDocument(id: Long): DocumentWithDetails?

    @Transaction
    @Query("SELECT * FROM documents WHERE id = :id")
    fun observeDocument(id: Long): Flow<DocumentWithDetails?>

    /**
     * Favorites first, then most recently updated.
     */
    @Transaction
    @Query("SELECT * FROM documents ORDER BY isFavorite DESC, updatedAt DESC")
    suspend fun getAllDocumentsWithDetails(): List<DocumentWithDetails>

    @Insert
    suspend fun insertDocument(document: DocumentEntity): Long

    @Update
    suspend fun updateDocument(document: DocumentEntity)

    /**
     * The default updatedAt is taken when the call is made; orderIndex is stored as given, for
     * example a value from nextDocumentOrder of the target register.
     */
    @Query("UPDATE documents SET registerId = :registerId, orderIndex = :orderIndex, updatedAt = :updatedAt WHERE id = :id")
    suspend fun moveDocument(id: Long, registerId: Long, orderIndex: Int, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE documents SET isFavorite = :favorite, updatedAt = :updatedAt WHERE id = :id")
    suspend fun setDocumentFavorite(id: Long, favorite: Boolean, updatedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM documents WHERE id = :id")
    suspend fun deleteDocument(id: Long)

    @Insert
    suspend fun insertPages(pages: List<PageEntity>)

    @Query("SELECT * FROM pages WHERE id = :pageId")
    suspend fun getPage(pageId: Long): PageEntity?

    @Update
    suspend fun updatePage(page: PageEntity)

    /**
     * Writes only the OCR column; passing null clears the stored text.
     */
    @Query("UPDATE pages SET ocrText = :text WHERE id = :pageId")
    suspend fun updatePageOcrText(pageId: Long, text: String?)

    @Query("SELECT * FROM pages WHERE documentId = :documentId ORDER BY orderIndex ASC")
    suspend fun getPagesForDocument(documentId: Long): List<PageEntity>

    @Query("UPDATE document_registers SET orderIndex = :orderIndex WHERE id = :id")
    suspend fun updateRegisterOrder(id: Long, orderIndex: Int)

    @Query("UPDATE documents SET orderIndex = :orderIndex WHERE id = :id")
    suspend fun updateDocumentOrder(id: Long, orderIndex: Int)

    @Query("UPDATE pages SET orderIndex = :orderIndex WHERE id = :id")
    suspend fun updatePageOrder(id: Long, orderIndex: Int)

    /**
     * Each id gets its list position: [7, 3, 9] sets 7 to 0, 3 to 1 and 9 to 2. Ids missing from
     * the list keep their old index, and an id with no row updates nothing.
     */
    suspend fun reorderRegisters(orderedIds: List<Long>) {
        orderedIds.forEachIndexed { index, id -> updateRegisterOrder(id, index) }
    }

    suspend fun reorderDocuments(orderedIds: List<Long>) {
        orderedIds.forEachIndexed { index, id -> updateDocumentOrder(id, index) }
    }

    suspend fun reorderPages(orderedIds: List<Long>) {
        orderedIds.forEachIndexed { index, id -> updatePageOrder(id, index) }
    }

    @Query("DELETE FROM pages WHERE id = :pageId")
    suspend fun deletePage(pageId: Long)

    /**
     * An empty table gives COALESCE 0, so the first index is 1; with a highest index of 4 the
     * result is 5.
     */
    @Query("SELECT COALESCE(MAX(orderIndex), 0) + 1 FROM document_registers")
    suspend fun nextRegisterOrder(): Int

    /**
     * Looks only at documents already in this register, so each register numbers its documents on
     * its own.
     */
    @Query("SELECT COALESCE(MAX(orderIndex), 0) + 1 FROM documents WHERE registerId = :registerId")
    suspend fun nextDocumentOrder(registerId: Long): Int

    @Query("DELETE FROM pages WHERE documentId = :documentId")
    suspend fun deletePagesForDocument(documentId: Long)

    @Query("DELETE FROM document_tags WHERE documentId = :documentId")
    suspend fun deleteTagsForDocument(documentId: Long)

    @Insert
    suspend fun insertTags(tags: List<TagEntity>)

    /**
     * Distinct tag names across all documents, sorted ignoring case.
     */
    @Query("SELECT DISTINCT tag FROM document_tags ORDER BY tag COLLATE NOCASE ASC")
    fun observeAllTags(): Flow<List<String>>

    @Query("DELETE FROM documents")
    suspend fun clearDocuments()

    @Query("DELETE FROM pages")
    suspend fun clearPages()

    @Query("DELETE FROM document_tags")
    suspend fun clearTags()

    @Query("DELETE FROM document_registers")
    suspend fun clearRegisters()
}
