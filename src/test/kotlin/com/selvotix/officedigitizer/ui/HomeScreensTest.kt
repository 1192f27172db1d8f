/*
 * Drives the home, register, search, settings and import screens of MainActivity through Compose
 * semantics under Robolectric, and checks both what is shown and what the repository stores. The
 * state rule at order 0 is set up before the Compose rule launches the activity. Nearly every step
 * then waits through until, because repository writes reach the screen only after the paused main
 * looper runs queued work. Stored state is read straight from the repository with runBlocking and
 * the first value of its flows. One test renders RegisterScreen on its own with fixed data to
 * check how a drop is committed.
 */
package com.selvotix.officedigitizer.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotix.officedigitizer.MainActivity
import com.selvotix.officedigitizer.TestSupport
import com.selvotix.officedigitizer.data.model.DocumentEntity
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.model.RegisterSortMode
import com.selvotix.officedigitizer.data.settings.AppSettings
import com.selvotix.officedigitizer.ui.screens.RegisterScreen
import com.selvotix.officedigitizer.shadows.FileTreeDocumentsProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeScreensTest {
    /**
     * Order 0 makes this rule wrap the Compose rule, so its setup is done before MainActivity
     * starts.
     */
    @get:Rule(order = 0) val appState = TestSupport.screenRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = TestSupport.app
    private val repo get() = app.repository

    /**
     * Each poll advances the paused main looper by 50 ms so that posted and delayed work can run;
     * without it the condition might never change. The wait fails after 15 seconds.
     */
    private fun until(cond: () -> Boolean) =
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }
    /**
     * The match is on a substring, so "Seite(n)" also finds summary lines such as "1 Dokument(e) ·
     * 1 Seite(n)".
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun home() = until { shows("Neues Register") && shows("Seite(n)") }
    /** Whether the text [upper] is shown above [lower]; a stored change reaches the screen a little later. */
    private fun above(upper: String, lower: String) =
        rule.onNodeWithText(upper).fetchSemanticsNode().boundsInRoot.top < rule.onNodeWithText(lower).fetchSemanticsNode().boundsInRoot.top
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun desc(d: String) = rule.onNodeWithContentDescription(d)
    private fun registers() = runBlocking { repo.getRegisterSummaries().first() }
    private fun reg(name: String) = registers().first { it.name == name }
    /**
     * Picks the icon whose direct parent carries the register's name, so the same button is told
     * apart across rows.
     */
    private fun rowButton(register: String, d: String) = rule.onNode(hasContentDescription(d) and hasParent(hasText(register)))
    /**
     * Limited to nodes inside a dialog, so the home screen's search field is never hit.
     */
    private fun dialogField() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
    /**
     * With longPress the pointer is held still for 1000 ms before it moves, so the drag starts as
     * a long press; the move is 20 equal steps, e.g. dy -900 gives -45 px per step.
     */
    private fun drag(node: SemanticsNodeInteraction, dy: Float, longPress: Boolean = false) = node.performTouchInput {
        down(center)
        if (longPress) moveBy(Offset.Zero, delayMillis = 1000)
        repeat(20) { moveBy(Offset(0f, dy / 20)) }
        up()
    }
    /**
     * Renders the decor view into a bitmap and samples a pixel 5 px in from the bottom-left
     * corner; a red channel above 128 counts as a light background.
     */
    private fun backgroundIsLight(): Boolean {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return Color.red(bitmap.getPixel(5, view.height - 5)) > 128
    }

    @Test fun splashOnceThenHomeAndThemeModeKept() {
        desc("Logo").assertExists()
        assertTrue(AppSettings.isFirstLaunch(app))
        home()
        assertFalse(AppSettings.isFirstLaunch(app))
        assertFalse(backgroundIsLight()) // dark by default
        // After recreation the splash must not show again, since the first-launch flag was cleared
        // when home appeared.
        rule.activityRule.scenario.recreate()
        desc("Logo").assertDoesNotExist()
        home()

        desc("Einstellungen").performClick()
        click("Hell")
        assertEquals("light", AppSettings.getThemeMode(app))
        until { backgroundIsLight() }
        rule.activityRule.scenario.recreate()
        // Waits for the settings screen to come back after recreation before checking that the
        // stored mode is still selected.
        until { shows("Hell") }
        rule.onNodeWithText("Hell").assertIsSelected()
        assertTrue(backgroundIsLight())
        desc("Zurück").performClick()
        home()
    }

    @Test fun registersCreateRenameFavoriteReorderDelete() {
        home()
        // Each register is created through the dialog, and the loop waits for its row before
        // creating the next one.
        for (name in listOf("Archiv", "Steuer")) {
            click("Neues Register")
            dialogField().performTextInput(name)
            click("Anlegen")
            until { shows(name) }
        }
        rowButton("Steuer", "Menü").performClick()
        click("Rename")
        dialogField().performTextClearance()
        dialogField().performTextInput("Steuern")
        click("Speichern")
        until { registers().any { it.name == "Steuern" } && shows("Steuern") }

        rowButton("Steuern", "Favorit").performClick()
        until { reg("Steuern").register.isFavorite && above("Steuern", "Allgemein") }
        // Shown favourites first: Steuern, Allgemein, Archiv. Archiv dragged far up stops below
        // the favourite.
        val handles = rule.onAllNodesWithContentDescription("Register verschieben", useUnmergedTree = true)
        until { handles.fetchSemanticsNodes().size == 3 }
        // The semantics order need not be the shown order: take the lowest row.
        drag(handles[handles.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index], -900f)
        // The stored order must put Archiv above Allgemein but still below the favourite Steuern.
        until { registers().sortedBy { it.register.orderIndex }.map { it.name } == listOf("Steuern", "Archiv", "Allgemein") }

        rowButton("Allgemein", "Menü").performClick()
        click("Delete")
        until { shows("Register löschen?") }
        // While the confirm dialog is open the register is still stored; only "Löschen" removes
        // it.
        assertTrue(registers().any { it.name == "Allgemein" })
        click("Löschen")
        until { registers().none { it.name == "Allgemein" } && !shows("Allgemein") }
    }

    @Test fun searchFavoriteMoveClearAndOpen() {
        home()
        val general = reg("Allgemein").id
        val archive = runBlocking { repo.createRegister("Archiv") }
        val doc = runBlocking { repo.createDocument(general, "Rechnung Müller", emptyList(), listOf("steuer")) }
        // On home the search field is the only node that takes text input.
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("steuer")
        until { shows("Rechnung Müller") }
        desc("Suche leeren").assertExists()

        desc("Favorit").performClick()
        // Reads the stored document to prove that the favourite toggle was saved, not only drawn.
        until { runBlocking { repo.observeDocument(doc).first() }!!.document.isFavorite }
        desc("In anderes Register verschieben").performClick()
        rule.onNode(hasText("Archiv") and hasAnyAncestor(isDialog())).performClick()
        until { runBlocking { repo.observeDocument(doc).first() }!!.document.registerId == archive }

        desc("Suche leeren").performClick()
        until { shows("Neues Register") }
        desc("Suche leeren").assertDoesNotExist()
        // A query of spaces counts as empty: the register list stays and the clear button stays
        // hidden.
        field.performTextInput("   ")
        until { shows("Neues Register") }
        desc("Suche leeren").assertDoesNotExist()

        field.performTextClearance()
        field.performTextInput("Müller")
        until { shows("Rechnung Müller") }
        click("Rechnung Müller")
        // Opening the document leaves home, seen as no text field being left on screen.
        until { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun registerScreenSortModeAndOrder() {
        home()
        val general = reg("Allgemein").id
        runBlocking { repo.createDocument(general, "Alt", emptyList(), emptyList()) }
        // Separates the two creations in time, so that a date sort can place Alt before Neu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        runBlocking { repo.createDocument(general, "Neu", emptyList(), emptyList()) }
        until { shows("2 Dokument(e)") }
        click("Allgemein")
        until { shows("DATE_ASC") && shows("Neu") }
        click("DATE_ASC")
        // The mode must be stored and applied to the list before the custom order is tried.
        until { reg("Allgemein").register.sortMode == RegisterSortMode.DATE_ASC && above("Alt", "Neu") }

        click("Anordnen")
        until { shows("Fertig") }
        // In arrange mode, Neu is long-pressed and dragged 600 px up, above Alt.
        drag(rule.onNodeWithText("Neu"), -600f, longPress = true)
        click("Fertig")
        // The order and the mode are stored by two coroutines: wait for both.
        until {
            val docs = runBlocking { repo.observeDocuments(general).first() }.sortedBy { it.document.orderIndex }
            reg("Allgemein").register.sortMode == RegisterSortMode.CUSTOM && docs.map { it.document.name } == listOf("Neu", "Alt")
        }
        until { above("Neu", "Alt") }
    }

    @Test fun droppedCardKeepsItsPlaceUnderADateSort() {
        // The id doubles as createdAt, so document 1 (Alt) is older than document 2 (Neu) and
        // comes first under DATE_ASC.
        fun doc(id: Long, name: String) = DocumentWithDetails(DocumentEntity(id, 1, name, createdAt = id), emptyList(), emptyList())
        var committed = emptyList<Long>()
        // setContent must run on the UI thread; it replaces MainActivity's screen with
        // RegisterScreen alone, fed with fixed data, and the last callback records the committed
        // order.
        rule.runOnUiThread {
            rule.activity.setContent {
                RegisterScreen(RegisterEntity(1, "Allgemein", sortMode = RegisterSortMode.DATE_ASC), listOf(doc(1, "Alt"), doc(2, "Neu")),
                    {}, {}, {}, { _, _ -> }, { committed = it })
            }
        }
        click("Anordnen")
        drag(rule.onNodeWithText("Neu"), -600f, longPress = true)
        rule.waitForIdle()
        // Even under a date sort, the dropped card stays where it was dropped and is not sorted
        // back.
        assertTrue(above("Neu", "Alt"))
        click("Fertig")
        // "Fertig" hands over the ids in the shown order: Neu (2) and then Alt (1).
        assertEquals(listOf(2L, 1L), committed)
    }

    @Test fun importPdfInfoAndSettingsJobs() {
        home()
        val shadow = shadowOf(rule.activity)
        // Takes the next intent started for a result, checks its action, and answers it with
        // RESULT_OK and the given URI as data; the intent is returned so that its extras can be
        // checked.
        fun answer(action: String, uri: Uri): Intent {
            val started = shadow.nextStartedActivityForResult.intent
            assertEquals(action, started.action)
            shadow.receiveResult(started, Activity.RESULT_OK, Intent().setData(uri))
            return started
        }
        // A one-page PDF written with PDFBox into the cache directory.
        val pdf = File(app.cacheDir, "Brief.pdf").apply { PDDocument().use { it.addPage(PDPage()); it.save(this) } }
        click("PDF importieren")
        assertEquals("application/pdf", answer(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(pdf)).getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.single())
        // The imported PDF adds one document of one page to the home summary.
        until { shows("1 Dokument(e) · 1 Seite(n)") }

        desc("Info").performClick()
        until { shows("Digitalisiert Papierdokumente") }
        desc("Zurück").performClick()
        home()

        desc("Einstellungen").performClick()
        val backup = Uri.fromFile(File(app.cacheDir, "b.zip"))
        click("Sicherung erstellen")
        // The backup is offered under this suggested file name.
        assertEquals("selvotix-backup.zip", answer(Intent.ACTION_CREATE_DOCUMENT, backup).getStringExtra(Intent.EXTRA_TITLE))
        until { shows("Sicherung erstellt.") }
        click("Wiederherstellen")
        answer(Intent.ACTION_OPEN_DOCUMENT, backup)
        until { shows("Sicherung wiederhergestellt.") }
        // Giving the PDF as restore input must be refused with the "keine Sicherung" message.
        click("Wiederherstellen")
        answer(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(pdf))
        until { shows("keine Sicherung") }

        // The content provider is built with authority "test.tree"; its treeUri is what the folder
        // picker returns.
        val tree = Robolectric.buildContentProvider(FileTreeDocumentsProvider::class.java).create("test.tree").get()
        click("Ordner wählen")
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.treeUri)
        until { shows("1 Datei(en) verschoben") }
        // The chosen tree URI is stored as a string as the export directory.
        assertEquals(tree.treeUri.toString(), AppSettings.getExportDir(app))

        // onNode requires exactly one match, so the settings screen has a single toggleable, the
        // gallery switch.
        rule.onNode(isToggleable()).performClick()
        until { shows("Scans können in der Galerie angezeigt werden.") }
        assertTrue(AppSettings.isGalleryVisible(app))
    }
}
