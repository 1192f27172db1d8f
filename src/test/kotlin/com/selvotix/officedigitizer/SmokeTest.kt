package com.selvotix.officedigitizer

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SmokeTest {
    @After fun tearDown() = TestSupport.resetAppState()

    @Test fun applicationBuildsRepository() {
        assertEquals(TestSupport.app, TestSupport.app.repository.context)
    }
}
