/*
 * Robolectric run that launches MainActivity on a 411x891 dp xxhdpi screen and polls the Compose
 * semantics tree until home appears. It then draws the window's decor view into a PNG and prints
 * every text, editable text and content description found on screen. The local texts() helper
 * rebuilds its list from the live tree on each call, so the polling loop and the final print both
 * see the current screen. The screenshot is taken only after the wait, because the splash would be
 * drawn otherwise.
 */
package com.selvotix.officedigitizer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches MainActivity as a phone would, waits past the splash for home,
 * saves a screenshot of home to target/screenshots/home.png and prints the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    /**
     * The database singleton and FileProvider cache outlive the test's application, so they are
     * cleared for the next test.
     */
    @After fun tearDown() = TestSupport.resetAppState()

    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        fun texts(): List<String> {
            // This expects the content view's first child to be the ComposeView that setContent
            // installs, and that view's first child to be the Compose root that owns the semantics
            // tree.
            val root = (content.getChildAt(0) as ComposeView).getChildAt(0) as ViewRootForTest
            val out = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
                // Content descriptions are wrapped in brackets so they can be told apart from
                // visible text in the printed list.
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
                node.children.forEach(::walk)
            }
            // The unmerged tree is walked, so each node reports its own text rather than a
            // parent's merged copy.
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
            return out
        }
        // The splash waits 2 s; home is there once the default register is listed.
        TestSupport.idleUntil(20_000) { texts().any { it.endsWith("Seite(n)") } }

        val view = activity.window.decorView
        // The bitmap takes the laid-out decor view's size. If that view fills the screen, 411x891
        // dp at xxhdpi's factor of 3 gives 1233x2673 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The screenshotDir system property overrides the folder. The fallback path is relative,
        // so it resolves against the test's working directory.
        val file = File(System.getProperty("screenshotDir") ?: "target/screenshots", "home.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        println("On screen:\n" + texts().joinToString("\n") { "  $it" })
    }
}
