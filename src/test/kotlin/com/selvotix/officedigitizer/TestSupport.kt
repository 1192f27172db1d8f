package com.selvotix.officedigitizer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDatabase
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Helpers shared by the test classes. */
object TestSupport {
    val app: SelvotixOfficeDigitizerApplication
        get() = ApplicationProvider.getApplicationContext()

    /**
     * Robolectric gives every test a fresh application and data folder, while the Room database
     * and FileProvider's folders are kept process-wide: close and forget them after each test.
     */
    fun resetAppState() {
        val field = SelvotixOfficeDigitizerDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as SelvotixOfficeDigitizerDatabase?)?.close()
        field.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A [w]x[h] PNG file in the cache, filled with [color], with [text] drawn large in black. */
    fun imageFile(w: Int, h: Int, color: Int = Color.WHITE, text: String? = null): Uri {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(color)
            if (text != null) drawText(text, 40f, h * 0.6f, Paint().apply { this.color = Color.BLACK; textSize = h * 0.3f; isAntiAlias = true })
        }
        val file = File.createTempFile("page", ".png", app.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Width and height of the image file at [path]. */
    fun imageSize(path: String): Pair<Int, Int> = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(path, it) }.let { it.outWidth to it.outHeight }

    /** Room and Flow run on real threads: idles the main looper until [condition] holds. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Under Robolectric a dialog's or popup's Compose root keeps layout pending that only a draw
     * would finish, and no draw comes: this lays out every Compose root whenever Espresso (and so
     * the Compose rule) waits for idle.
     */
    private val windowLayout = object : IdlingResource {
        override fun getName() = "window layout"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        @OptIn(ExperimentalComposeUiApi::class)
        override fun isIdleNow(): Boolean {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
            fun walk(v: View) {
                if (v is ViewRootForTest) v.measureAndLayoutForTest() else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            views.forEach { walk(it as View) }
            return true
        }
    }

    /**
     * The outer rule of the screen tests: [before] runs ahead of the activity, and after it has
     * closed the app's state is reset.
     */
    fun screenRule(before: () -> Unit = {}) = object : ExternalResource() {
        override fun before() {
            IdlingRegistry.getInstance().register(windowLayout)
            before()
        }
        override fun after() {
            IdlingRegistry.getInstance().unregister(windowLayout)
            resetAppState()
        }
    }
}
