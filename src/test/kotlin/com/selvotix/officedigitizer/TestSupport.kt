package com.selvotix.officedigitizer

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDatabase
import org.robolectric.Shadows.shadowOf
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

    /** Room and Flow run on real threads: idles the main looper until [condition] holds. */
    fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
