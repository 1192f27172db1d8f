/*
 * Direct tests of the repository and its DAO, with suspend calls run under runBlocking on the test
 * thread. They cover registers, documents, pages, edited pages, file cleanup, file-name sanitizing
 * and the database migration from version 1. Fixtures are small red 40x20 image files, so a
 * rotation shows as swapped dimensions. The DAO is used beside the repository to read rows back
 * and to set fields the repository calls here never write, such as updatedAt and customerName.
 * tearDown resets the database singleton so that each test starts empty.
 */
package com.selvotix.officedigitizer.data

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotix.officedigitizer.TestSupport
import com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDatabase
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.RegisterSortMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RepositoryTest {
    /**
     * Getters, so each test uses the application and database that belong to it.
     */
    private val repo get() = TestSupport.app.repository
    private val dao get() = SelvotixOfficeDigitizerDatabase.get(TestSupport.app).dao()

    @After fun tearDown() = TestSupport.resetAppState()

    /** A real 40x20 image file, so a rotation shows in the dimensions. */
    private fun image() = TestSupport.imageFile(40, 20, Color.RED)
    /**
     * imageSize decodes only the file header, so reading a size does not load the full bitmap.
     */
    private fun size(path: String) = TestSupport.imageSize(path)

    private suspend fun doc(id: Long): DocumentWithDetails = dao.getDocument(id)!!
    /**
     * Sorting by orderIndex makes the checks independent of the order in which the DAO returns
     * pages.
     */
    private suspend fun pages(id: Long) = doc(id).pages.sortedBy { it.orderIndex }

    /** Sets updatedAt back so a later touch is visible. */
    private suspend fun stale(id: Long) = dao.updateDocument(doc(id).document.copy(updatedAt = 1))

    @Test fun registersAndSummaries() = runBlocking {
        repo.ensureDefaultRegister()
        // A second call must not add another register. single() fails if there are two.
        repo.ensureDefaultRegister()
        val default = repo.getRegisterSummaries().first().single()
        assertEquals("Allgemein", default.name)
        val a = repo.createRegister("A")
        val b = repo.createRegister("B")
        val c = repo.createRegister("C")
        repo.renameRegister(c, "C2")
        repo.reorderRegisters(listOf(c, a, b, default.id))
        repo.setRegisterFavorite(b, true)
        repo.setRegisterSortMode(a, RegisterSortMode.CUSTOM)
        repo.createDocument(a, "Doc", listOf(image(), image()), emptyList())
        repo.createDocument(a, "Doc2", listOf(image()), emptyList())

        val summaries = repo.getRegisterSummaries().first()
        // B was put third by the reorder but comes first as a favourite. The rest keep the custom
        // order: C2, A, then Allgemein.
        assertEquals(listOf("B", "C2", "A", "Allgemein"), summaries.map { it.name })
        assertTrue(summaries[0].register.isFavorite)
        val sa = summaries[2]
        // A holds 2 documents with 2 + 1 = 3 pages and keeps the CUSTOM sort mode.
        assertEquals(listOf(2, 3, RegisterSortMode.CUSTOM), listOf(sa.documentCount, sa.pageCount, sa.register.sortMode))
        assertEquals(0 to 0, summaries[1].documentCount to summaries[1].pageCount)

        val files = repo.observeDocuments(a).first().flatMap { d -> d.pages.map { File(it.filePath) } }
        assertTrue(files.all { it.exists() })
        // Deleting a register must also delete the image files of its documents' pages.
        repo.deleteRegister(a)
        assertTrue(files.none { it.exists() })
        assertEquals(listOf("B", "C2", "Allgemein"), repo.getRegisterSummaries().first().map { it.name })
    }

    @Test fun createAppendUpdateMoveAndSearchDocuments() = runBlocking {
        val a = repo.createRegister("A")
        val b = repo.createRegister("B")
        // A blank name gets a generated "Scan date time" name. Tags are trimmed, empty tags are
        // dropped, and duplicates after trimming are dropped while first order is kept: " Steuer
        // ", "", "Steuer", "Bank" becomes Steuer, Bank.
        val id = repo.createDocument(a, "  ", listOf(image(), image()), listOf(" Steuer ", "", "Steuer", "Bank"))
        var d = doc(id)
        assertTrue(d.document.name.matches(Regex("Scan \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        assertEquals(listOf("Steuer", "Bank"), d.tags.map { it.tag })
        assertEquals(listOf(0, 1), pages(id).map { it.orderIndex })
        // Page images are copied into pagesDir with their 40x20 size unchanged.
        assertTrue(pages(id).all { File(it.filePath).parentFile == repo.pagesDir && size(it.filePath) == 40 to 20 })

        // stale sets updatedAt to 1, so any write by appendPages shows as a value above 1.
        stale(id)
        repo.appendPages(id, listOf(image()))
        d = doc(id)
        assertEquals(3, d.document.pageCount)
        assertEquals(listOf(0, 1, 2), pages(id).map { it.orderIndex })
        assertTrue(d.document.updatedAt > 1)

        // The tag set is replaced, not merged: "Privat " is trimmed and " " is dropped. getAllTags
        // then lists only Privat, so tags no document uses any more are gone.
        repo.updateDocument(id, "Rechnung", a, listOf("Privat ", " "))
        d = doc(id)
        assertEquals("Rechnung", d.document.name)
        assertEquals(listOf("Privat"), d.tags.map { it.tag })
        assertEquals(listOf("Privat"), repo.getAllTags().first())

        val inB = repo.createDocument(b, "Alt", listOf(image()), emptyList())
        repo.moveDocument(id, b)
        // A moved document goes after those already in the target register.
        assertEquals(listOf(inB, id), repo.observeDocuments(b).first().map { it.document.id })
        repo.reorderDocuments(listOf(id, inB))
        assertEquals(listOf(id, inB), repo.observeDocuments(b).first().map { it.document.id })
        // updateDocument with another register id moves the document as well.
        repo.updateDocument(inB, "Alt", a, emptyList())
        assertEquals(a, doc(inB).document.registerId)

        // These fields are written through the DAO so that the search over customer name and
        // description can be tested.
        dao.updateDocument(doc(inB).document.copy(customerName = "Müller GmbH", description = "Jahresabschluss"))
        suspend fun found(q: String) = repo.searchDocuments(q).first().map { it.document.id }
        // Queries are trimmed, ignore case and match inside words. "rechn" matches the name,
        // "privat" the tag, "Müller" the customer name and "abschluss " part of "Jahresabschluss".
        assertEquals(listOf(id), found(" rechn "))
        assertEquals(listOf(id), found("privat"))
        assertEquals(listOf(inB), found("Müller"))
        assertEquals(listOf(inB), found("abschluss "))
        assertEquals(emptyList<Long>(), found("nichts"))
    }

    @Test fun pageJobs() = runBlocking {
        val id = repo.createDocument(repo.createRegister("A"), "D", listOf(image(), image(), image()), emptyList())
        val (p0, p1, p2) = pages(id)

        stale(id)
        // Rotating writes a new file and deletes the old one, so the 40x20 image comes back as
        // 20x40.
        repo.rotatePage(p0.id)
        val r0 = repo.getPage(p0.id)!!
        assertTrue(r0.filePath != p0.filePath && !File(p0.filePath).exists())
        assertEquals(20 to 40, size(r0.filePath))
        assertTrue(doc(id).document.updatedAt > 1)
        repo.rotateDocument(id)
        // rotateDocument turns every page once more: page 0 goes back to 40x20 and the other two
        // become 20x40.
        assertEquals(listOf(40 to 20, 20 to 40, 20 to 40), pages(id).map { size(it.filePath) })

        // rotateUris works on picked files that are not stored yet and returns URIs of rotated
        // copies.
        val rotated = repo.rotateUris(listOf(image())).single()
        assertEquals(20 to 40, size(rotated.path!!))

        repo.reorderPages(id, listOf(p2.id, p0.id, p1.id))
        assertEquals(listOf(p2.id, p0.id, p1.id), pages(id).map { it.id })
        val p0Path = repo.getPage(p0.id)!!.filePath
        repo.deletePage(p0.id)
        assertFalse(File(p0Path).exists())
        assertNull(repo.getPage(p0.id))
        // After the delete, order indices close up: p2 moves to 0 and p1 to 1, and pageCount drops
        // to 2.
        assertEquals(listOf(p2.id to 0, p1.id to 1), pages(id).map { it.id to it.orderIndex })
        assertEquals(2, doc(id).document.pageCount)
    }

    @Test fun editedPageKeepsOriginalAndDeletesRemoveFiles() = runBlocking {
        val id = repo.createDocument(repo.createRegister("A"), "D", listOf(image()), emptyList())
        val first = pages(id).single()
        // The first edit records the current file as originalFilePath and stores the 30x30 bitmap
        // as the page.
        repo.saveEditedPage(first.id, Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888))
        val edited = repo.getPage(first.id)!!
        assertEquals(first.filePath, edited.originalFilePath)
        assertEquals(30 to 30, size(edited.filePath))
        repo.saveEditedPage(first.id, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        val again = repo.getPage(first.id)!!
        assertEquals(first.filePath, again.originalFilePath)
        // A second edit deletes the previous edited file but keeps the first original, which still
        // decodes at 40x20.
        assertFalse(File(edited.filePath).exists())
        assertTrue(File(first.filePath).exists())
        assertEquals(40 to 20, repo.decodeBitmap(again.originalFilePath!!)!!.let { it.width to it.height })

        repo.deleteDocument(id)
        // Deleting the document removes both the edited file and the original.
        assertFalse(File(again.filePath).exists() || File(first.filePath).exists())
        assertNull(dao.getDocument(id))
        assertNull(repo.decodeBitmap(first.filePath))

        // The name is trimmed, and ':', '/' and '?' each become '_'. The space after the colon
        // stays, and a blank name becomes "Dokument".
        assertEquals("Rechnung_ Müller_2024_.pdf", repo.sanitizeFileName(" Rechnung: Müller/2024?.pdf "))
        assertEquals("Dokument", repo.sanitizeFileName("  "))
    }

    @Test fun migrationFromVersion1KeepsRows() = runBlocking {
        // The schema file path is relative, so it resolves against the test's working directory.
        val schema = JSONObject(File("schemas/com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDatabase/2.json").readText())
        val entities = schema.getJSONObject("database").getJSONArray("entities")
        val path = TestSupport.app.getDatabasePath("selvotix_office_digitizer.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            for (i in 0 until entities.length()) {
                val e = entities.getJSONObject(i)
                val table = e.getString("tableName")
                // Each version-2 table is created without its ocrText column, which yields the
                // version-1 layout this migration starts from.
                db.execSQL(e.getString("createSql").replace("\${TABLE_NAME}", table).replace(", `ocrText` TEXT", ""))
                val indices = e.optJSONArray("indices")
                for (j in 0 until (indices?.length() ?: 0)) db.execSQL(indices!!.getJSONObject(j).getString("createSql").replace("\${TABLE_NAME}", table))
            }
            // The inserts give no column names, so their values follow the column order of the
            // create statements above.
            db.execSQL("INSERT INTO document_registers VALUES (1, 'Alt', NULL, 0, 1, 'CUSTOM', 5)")
            db.execSQL("INSERT INTO documents VALUES (7, 1, 'Vertrag', 'Kunde', NULL, 1, 0, 0, 0, 5, 5)")
            db.execSQL("INSERT INTO pages (id, documentId, filePath, orderIndex) VALUES (3, 7, '/x.jpg', 0)")
            db.execSQL("INSERT INTO document_tags VALUES (1, 7, 'Miete')")
            // Setting the version to 1 makes Room run its migration when the repository next opens
            // the database.
            db.version = 1
        }
        val summary = repo.getRegisterSummaries().first().single()
        // The migrated register must still be listed, with its document and page counted and
        // isFavorite read as true.
        assertEquals(listOf("Alt", 1, 1, true), listOf(summary.name, summary.documentCount, summary.pageCount, summary.register.isFavorite))
        val d = repo.observeDocument(7).first()!!
        assertEquals("Vertrag" to "Kunde", d.document.name to d.document.customerName)
        assertEquals(listOf("Miete"), d.tags.map { it.tag })
        assertEquals("/x.jpg", d.pages.single().filePath)
        // The column the migration adds is null for rows that existed before it.
        assertNull(d.pages.single().ocrText)
    }
}
