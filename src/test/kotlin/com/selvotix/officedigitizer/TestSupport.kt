package com.selvotix.officedigitizer

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDatabase
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Helpers shared by the test classes. */
object TestSupport {
    val app: SelvotixOfficeDigitizerApplication
        get() = ApplicationProvider.getApplicationContext()

    /**
     * The Room database is a process-wide singleton while Robolectric gives every test a fresh
     * application and data folder: close it and forget it after each test.
     */
    fun resetDatabase() {
        val field = SelvotixOfficeDigitizerDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as SelvotixOfficeDigitizerDatabase?)?.close()
        field.set(null, null)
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
