package com.selvotix.officedigitizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selvotix.officedigitizer.data.settings.AppSettings
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.screens.SplashScreen
import com.selvotix.officedigitizer.ui.theme.SelvotixOfficeDigitizerTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as SelvotixOfficeDigitizerApplication

        setContent {
            val context = LocalContext.current
            // The saved mode is read once; later changes arrive through the callback below, which
            // updates both the stored setting and this state.
            var themeMode by remember { mutableStateOf(AppSettings.getThemeMode(context)) }
            val darkTheme = when (themeMode) {
                "light" -> false
                "system" -> isSystemInDarkTheme()
                else -> true // any other value means dark
            }

            SelvotixOfficeDigitizerTheme(darkTheme = darkTheme) {
                var showSplash by remember { mutableStateOf(AppSettings.isFirstLaunch(context)) }

                // Show splash screen for 2 seconds on first launch
                LaunchedEffect(showSplash) {
                    // The effect restarts when showSplash turns false, and this check makes that
                    // second run do nothing.
                    if (showSplash) {
                        delay(2000L)
                        // The flag is saved only after the full delay, so leaving during the
                        // splash cancels this and the splash shows again next launch.
                        AppSettings.setFirstLaunchDone(context)
                        showSplash = false
                    }
                }

                if (showSplash) {
                    SplashScreen()
                } else {
                    // The ViewModel is first created only once the splash has gone.
                    val vm: AppViewModel = viewModel(factory = AppViewModel.factory(app.repository))
                    SelvotixOfficeDigitizerApp(vm, themeMode) {
                        AppSettings.setThemeMode(context, it)
                        themeMode = it
                    }
                }
            }
        }
    }
}
