/*
 * Compose UI tests that drive MainActivity the way a user would. They cover the scan and save
 * flow, appending pages, editing and deleting documents and pages, text recognition, PDF export
 * with a page choice, and printing. The scanner's picker is answered by dispatching a result for
 * the last IntentSender request. Room emits on other threads, so every check polls with waitFor,
 * which lets Compose settle and the main looper run. The outer rule skips the splash before launch
 * and resets app state after the activity closes. The AppViewModel is read from the activity to
 * watch pending scans. pageSelectionRules calls parsePageSelection directly.
 */
package com.selvotix.officedigitizer.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.IntentCompat
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotix.officedigitizer.MainActivity
import com.selvotix.officedigitizer.TestSupport
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.settings.AppSettings
import com.selvotix.officedigitizer.shadows.ShadowPrintManager
import com.selvotix.officedigitizer.ui.screens.parsePageSelection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DocumentScreensTest {
    // Skips the splash before the activity starts.
    @get:Rule(order = 0) val appState = TestSupport.screenRule { AppSettings.setFirstLaunchDone(TestSupport.app) }
    /**
     * Order 1 places the activity inside appState, so the first launch is already marked done when
     * it starts, and the reset runs only after it has closed.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val repo get() = TestSupport.app.repository
    /**
     * This returns the AppViewModel already in the activity's store, the one the screens use. The
     * factory is used only if none exists yet.
     */
    private val vm get() = ViewModelProvider(rule.activity, AppViewModel.factory(repo))[AppViewModel::class.java]
    /**
     * Remembers the last request answered, so answerScan waits for a new one instead of answering
     * the same request twice.
     */
    private var answered: Any? = null

    /** Turns the main looper and its clock (Room's callbacks, the search's debounce) until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) = TestSupport.idleUntil(15_000) { rule.waitForIdle(); condition() }
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNode(hasClickAction() and (hasText(text) or hasContentDescription(text))).performClick()
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
    private fun dialogButtons() = rule.onAllNodes(isButton and hasAnyAncestor(isDialog()))
    private fun doc(id: Long): DocumentWithDetails? = runBlocking { repo.observeDocument(id).first() }
    private fun pages(id: Long) = doc(id)!!.pages.sortedBy { it.orderIndex }
    private fun bounds(page: PageEntity) = TestSupport.imageSize(page.filePath)

    private fun image(w: Int, h: Int, text: String? = null) = TestSupport.imageFile(w, h, text = text)

    /** Answers the scanner's started picker with [uris] as its result, clip data as the picker gives it. */
    private fun answerScan(vararg uris: Uri) {
        val shadow = shadowOf(rule.activity)
        // Waits until the scanner has started a new IntentSender request, then delivers the result
        // under that request's code.
        waitFor { shadow.lastIntentSenderRequest.let { it != null && it !== answered } }
        val request = shadow.lastIntentSenderRequest
        answered = request
        // The first URI starts the clip and the rest are added as further items, so several pages
        // come back in a single result.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        rule.runOnUiThread {
            rule.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
    }

    /** The n-th (1-based) page card's clickable nodes: image, edit, OCR, delete, rotate. */
    private fun pageButton(n: Int, which: Int) {
        val nodes = rule.onAllNodes(hasClickAction())
        val all = nodes.fetchSemanticsNodes()
        // Finds the card's image by its description, "Seite n". The card's other clickable nodes
        // follow it in fetch order, so which 0 is the image, 3 is delete and 4 is rotate.
        val image = all.indexOfFirst { it.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null } == listOf("Seite $n") }
        nodes[image + which].performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Scans from home, saves with [name] and [tags], and returns the opened document's id. */
    private fun scanAndSave(name: String, tags: String, vararg uris: Uri, beforeSave: () -> Unit = {}): Long {
        waitFor { shown("Scannen") }
        click("Scannen")
        answerScan(*uris)
        // The save screen is open once the last page's label shows and the home screen's Scannen
        // is gone.
        waitFor { shown("Seite ${uris.size}") && !shown("Scannen") }
        beforeSave()
        // The first text field takes the name and the second takes the tags.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(tags)
        // The save screen's buttons: rotate, retake, delete per page, then save (the top bar comes after).
        val save = rule.onAllNodes(isButton)[3 * vm.pendingScanUrisFlow.value.size]
        // Save stays disabled for a while after the edits, so the click waits until the button is
        // enabled.
        waitFor { !save.fetchSemanticsNode().config.contains(SemanticsProperties.Disabled) }
        save.performClick()
        waitFor { shown("Bearbeiten") && shown(name) }
        // single() requires the saved name to match exactly one document.
        return runBlocking { repo.searchDocuments(name).first().single().document.id }
    }

    @Test
    fun scanRotateDeleteReplaceSaveThenAppend() {
        // With three buttons per page, index 0 rotates page 1, index 8 deletes page 3 and index 4
        // retakes page 2. Deleting page 3 does not shift the first two pages' buttons.
        val id = scanAndSave("Steuer 2024", "Finanzamt, Belege,", image(200, 100), image(200, 100), image(200, 100)) {
            val buttons = rule.onAllNodes(isButton)
            val first = vm.pendingScanUrisFlow.value[0]
            buttons[0].performClick() // rotate page 1
            waitFor { vm.pendingScanUrisFlow.value[0] != first }
            buttons[8].performClick() // delete page 3 ...
            // The delete asks for confirmation in a dialog with two buttons, and the last one
            // confirms.
            waitFor { dialogButtons().fetchSemanticsNodes().size == 2 }
            dialogButtons().onLast().performClick() // ... confirmed
            waitFor { vm.pendingScanUrisFlow.value.size == 2 }
            buttons[4].performClick() // retake page 2
            val retaken = image(120, 300)
            answerScan(retaken)
            waitFor { vm.pendingScanUrisFlow.value[1] == retaken }
        }
        val saved = doc(id)!!
        // Page 1 was rotated from 200x100 to 100x200, and page 2 is the retaken 120x300 image.
        assertEquals(listOf(100 to 200, 120 to 300), saved.pages.sortedBy { it.orderIndex }.map { bounds(it) })
        assertEquals(setOf("Finanzamt", "Belege"), saved.tags.map { it.tag }.toSet())
        // The pending scan list is cleared once the document is saved.
        assertTrue(vm.pendingScanUrisFlow.value.isEmpty())

        click("Seiten hinzufügen")
        answerScan(image(50, 70))
        // The append flag is cleared once the append has been stored.
        waitFor { shown("3 Seite(n)", substring = true) && vm.pendingAppendDocumentIdFlow.value == null }
        // The appended page lands at order index 2 with its 50x70 size.
        assertEquals(50 to 70, bounds(pages(id)[2]))
    }

    @Test
    fun documentEditFavouriteRotateDeletePageReorderDelete() {
        val id = scanAndSave("Vertrag", "alt", image(200, 100), image(100, 100), image(300, 100))
        // The register is created after the scan, so the edit dialog's list must show it.
        val archive = runBlocking { repo.createRegister("Archiv") }

        click("Bearbeiten")
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextReplacement("Mietvertrag")
        // The register field shows the current register, Allgemein, and clicking it opens the
        // list.
        rule.onNode(hasText("Allgemein") and hasAnyAncestor(isDialog())).performClick()
        waitFor { shown("Archiv") }
        rule.onNode(hasText("Archiv")).performClick()
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[1].performTextReplacement("neu, wichtig")
        click("Speichern")
        waitFor { doc(id)!!.tags.map { it.tag }.toSet() == setOf("neu", "wichtig") }
        assertEquals("Mietvertrag" to archive, doc(id)!!.document.let { it.name to it.registerId })

        click("Favorit")
        waitFor { doc(id)!!.document.isFavorite }

        click("Alle Seiten drehen")
        // Each page is turned once: 200x100 becomes 100x200, 100x100 stays the same and 300x100
        // becomes 100x300.
        waitFor { pages(id).map { bounds(it) } == listOf(100 to 200, 100 to 100, 100 to 300) }

        // Card 2, button 3 is that page's delete action.
        pageButton(2, 3)
        waitFor { shown("Seite 2 wird gelöscht.") }
        click("Löschen")
        waitFor { pages(id).size == 2 && doc(id)!!.document.pageCount == 2 && !shown("Seite 3") }
        // The drag handles are keyed on the document's updatedAt, which deletePage writes last: let it reach the screen.
        val settled = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > settled }
        val (first, second) = pages(id).map { it.id }

        waitFor { shown("Seite verschieben") }
        // Drags the first handle down 30 times 40 px, 1200 px in total, past the second card, so
        // the two pages swap.
        rule.onAllNodes(hasContentDescription("Seite verschieben"))[0].performTouchInput {
            down(center)
            repeat(30) { moveBy(Offset(0f, 40f)) }
            up()
        }
        waitFor { pages(id).map { it.id } == listOf(second, first) }

        click("Dokument löschen")
        // The second Löschen is the confirmation in the dialog.
        click("Löschen")
        waitFor { doc(id) == null && shown("Scannen") }
    }

    @Test
    fun ocrThenExportWithPageChoiceThenPrint() {
        val id = scanAndSave("Rechnung", "", image(1400, 400, "HALLO WELT"), image(200, 100), image(100, 200))

        // Card 1, button 2 starts text recognition on the page with large text.
        pageButton(1, 2)
        waitFor { shown("Erkannter Text") }
        assertTrue(rule.onAllNodes(hasText("HALLO", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty())
        click("Kopieren")
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertTrue("HALLO" in clipboard.primaryClip!!.getItemAt(0).text)
        click("Schließen")
        // The recognized text is also stored on the page.
        assertTrue("HALLO" in pages(id)[0].ocrText!!)

        fun confirm(label: String) = rule.onNode(hasClickAction() and hasText(label) and hasAnyAncestor(isDialog())).performClick()
        // Clears the picker the scanner started earlier, so the next started activity found is the
        // share chooser.
        shadowOf(rule.activity).clearNextStartedActivities() // the scanner's picker
        click("PDF exportieren")
        click("Ausgewählte Seiten")
        // The document has only 3 pages, so page 5 is invalid and an error must appear.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("5")
        confirm("PDF exportieren")
        waitFor { shown("Bitte mindestens eine gültige Seite auswählen.") }
        click("OK")
        // Pages 1 and 3 must give a 2-page PDF at cacheDir/exports/Rechnung.pdf.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("1,3")
        confirm("PDF exportieren")
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
            .let { IntentCompat.getParcelableExtra(it, Intent.EXTRA_STREAM, Uri::class.java)!! }
        assertEquals("content", uri.scheme)
        Loader.loadPDF(File(TestSupport.app.cacheDir, "exports/Rechnung.pdf")).use { assertEquals(2, it.numberOfPages) }

        click("Drucken")
        // Printing with the dialog's defaults spools all 3 pages.
        confirm("Drucken")
        waitFor { ShadowPrintManager.lastSpooledFile?.name == "Rechnung.pdf" }
        Loader.loadPDF(ShadowPrintManager.lastSpooledFile!!).use { assertEquals(3, it.numberOfPages) }
    }

    @Test
    fun pageSelectionRules() {
        // Waits for the app to finish starting, so its work does not run into the reset after the
        // test.
        waitFor { vm.homeUiState.value.registers.isNotEmpty() } // the started app settles before the reset
        // The pages are listed out of order. The numbers a user types count by orderIndex + 1, so
        // id 10 is page 1, 20 is page 2, 30 is page 3 and 40 is page 4.
        val pages = listOf(30L to 2, 10L to 0, 20L to 1, 40L to 3).map { (id, i) -> PageEntity(id = id, documentId = 1, filePath = "", orderIndex = i) }
        fun choose(text: String, mode: String = "custom") = parsePageSelection(pages, mutableStateOf(mode), mutableStateOf(text))
        assertEquals(listOf(10L, 20L, 30L, 40L), choose("", "all").toList())
        assertEquals(listOf(10L, 20L, 30L), choose(" 1 - 3 ").toList())
        // Ranges, single pages and spaces can be mixed. The repeated 3 counts once, giving ids 10,
        // 30 and 40 in page order.
        assertEquals(listOf(10L, 30L, 40L), choose("1,3-4, 3").toList())
        assertEquals(listOf(40L), choose("4").toList())
        // Blank text, numbers out of range, reversed ranges, empty parts, letters, double ranges
        // and open-ended ranges each make the whole selection empty.
        for (bad in listOf("", " ", "0", "5", "3-2", "1,,2", "1,", "a", "1-2-3", "2-", "-1")) {
            assertEquals(bad, emptySet<Long>(), choose(bad))
        }
    }
}
