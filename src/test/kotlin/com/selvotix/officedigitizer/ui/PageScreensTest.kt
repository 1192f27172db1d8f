package com.selvotix.officedigitizer.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotix.officedigitizer.MainActivity
import com.selvotix.officedigitizer.TestSupport
import com.selvotix.officedigitizer.data.settings.AppSettings
import com.selvotix.officedigitizer.ui.screens.applyEdits
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PageScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // Skips the splash before the activity starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestSupport.screenRule { AppSettings.setFirstLaunchDone(TestSupport.app) }).around(compose)

    private fun click(description: String) =
        compose.onNode(hasContentDescription(description)).performClick()

    // Room, Flow and the view model's debounce need the main looper's clock to move: idleUntil does.
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        TestSupport.idleUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /** The page card's edit button has no label: it is the next clickable after the page's image. */
    private fun openEditor(pageNumber: Int) {
        waitFor(hasText("Seite bearbeiten"), present = false)
        waitFor(hasContentDescription("Seite $pageNumber"))
        val clickables = compose.onAllNodes(hasClickAction())
        val image = clickables.fetchSemanticsNodes().indexOfFirst {
            it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Seite $pageNumber")
        }
        clickables[image + 1].performClick()
        waitFor(hasContentDescription("Vorschau"))
    }

    @Test fun viewerOpensAtChosenPageAndEditorSavesKeepsOriginalAndCancels() {
        val repo = TestSupport.app.repository
        val docId = runBlocking {
            val registerId = repo.createRegister("Akten")
            repo.createDocument(registerId, "Vertrag", listOf(TestSupport.imageFile(40, 20, Color.RED), TestSupport.imageFile(40, 20, Color.BLUE)), emptyList())
        }
        val first = runBlocking { repo.observeDocument(docId).first { it != null }!!.pages.minBy { it.orderIndex }.id }
        fun page() = runBlocking { repo.getPage(first)!! }
        fun size(path: String) = TestSupport.imageSize(path)

        waitFor(hasText("Akten")); compose.onNode(hasText("Akten")).performClick()
        waitFor(hasText("Vertrag")); compose.onNode(hasText("Vertrag")).performClick()
        // The viewer opened at page 2 shows it first.
        waitFor(hasContentDescription("Seite 2")); click("Seite 2")
        waitFor(hasText("Seite 2/2"))
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        // First edit: rotate and save; the stored image turns, the original is kept.
        openEditor(1)
        click("Drehen"); click("Speichern")
        TestSupport.idleUntil { page().originalFilePath != null && size(page().filePath) == 20 to 40 }
        val original = page().originalFilePath!!
        assertEquals(40 to 20, size(original))

        // A second edit starts from the original: saved unchanged, the page has the original's shape.
        openEditor(1)
        click("Speichern")
        TestSupport.idleUntil { size(page().filePath) == 40 to 20 }
        assertEquals(original, page().originalFilePath)

        // Cancel leaves the page as it is.
        val before = page()
        openEditor(1)
        click("Drehen"); click("Abbrechen")
        waitFor(hasText("Seite bearbeiten"), present = false)
        assertEquals(before, page())
    }

    @Test fun applyEditsRules() = runBlocking {
        // 4x2 source: pixel (x, y) has red = 10x + 100y, green 200, blue 64.
        val src = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        for (x in 0 until 4) for (y in 0 until 2) src.setPixel(x, y, Color.rgb(10 * x + 100 * y, 200, 64))
        fun Bitmap.at(x: Int, y: Int) = getPixel(x, y).let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }

        val same = applyEdits(src, 0f, 1f, 1f, 0f, 0f, 0f, 0f, 0)
        assertNotSame(src, same)
        assertEquals((0 until 8).map { src.getPixel(it % 4, it / 4) }, (0 until 8).map { same.getPixel(it % 4, it / 4) })
        // brightness adds, clamped at 255
        assertEquals(listOf(120, 220, 84), applyEdits(src, 20f, 1f, 1f, 0f, 0f, 0f, 0f, 0).at(0, 1))
        assertEquals(255, applyEdits(src, 100f, 1f, 1f, 0f, 0f, 0f, 0f, 0).at(0, 0)[1])
        // contrast scales around 128, clamped at 0 and 255
        assertEquals(listOf(72, 255, 0), applyEdits(src, 0f, 2f, 1f, 0f, 0f, 0f, 0f, 0).at(0, 1))
        // gamma: 255 * (v / 255)^(1 / gamma)
        assertEquals(listOf(160, 226, 128), applyEdits(src, 0f, 1f, 2f, 0f, 0f, 0f, 0f, 0).at(0, 1))
        // crop insets are fractions; at least one pixel stays
        val cropped = applyEdits(src, 0f, 1f, 1f, 0.25f, 0.5f, 0.25f, 0f, 0)
        assertEquals(2 to 1, cropped.width to cropped.height)
        assertEquals(110, cropped.at(0, 0)[0])
        val tiny = applyEdits(src, 0f, 1f, 1f, 0.9f, 0.9f, 0.9f, 0.9f, 0)
        assertEquals(1 to 1, tiny.width to tiny.height)
        // rotation turns clockwise: the bottom-left pixel comes to the top-left
        val turned = applyEdits(src, 0f, 1f, 1f, 0f, 0f, 0f, 0f, 90)
        assertEquals(2 to 4, turned.width to turned.height)
        assertEquals(100, turned.at(0, 0)[0])
        assertEquals(30, turned.at(1, 3)[0])
    }
}
