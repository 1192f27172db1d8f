/*
 * Hosts the Compose UI: the activity reads the stored theme mode, shows a splash on first launch,
 * then builds the view model from the application's repository and the navigation graph. One
 * scanner launcher, created in SelvotixOfficeDigitizerApp, is shared by the home, document and
 * save-scan destinations, and startScan opens the ML Kit document scanner through it. When a scan
 * returns, the view model's pending replace index and pending append document id decide where the
 * pages go, so callers must set them before the scan finishes. Both values are cleared when the
 * scan is cancelled or returns no pages.
 */
package com.selvotix.officedigitizer

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.selvotix.officedigitizer.data.settings.AppSettings
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.navigation.Routes
import com.selvotix.officedigitizer.ui.screens.SplashScreen
import com.selvotix.officedigitizer.ui.theme.SelvotixOfficeDigitizerTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast throws if the manifest's application class is not
        // SelvotixOfficeDigitizerApplication; its repository feeds the view model factory below.
        val app = application as SelvotixOfficeDigitizerApplication

        setContent {
            val context = LocalContext.current
            // Kept in Compose state so a change from the settings screen recomposes the theme at
            // once; the stored value is only read here and written back through the callback at
            // the bottom.
            var themeMode by remember { mutableStateOf(AppSettings.getThemeMode(context)) }
            val darkTheme = when (themeMode) {
                "light" -> false
                "system" -> isSystemInDarkTheme()
                else -> true // any other value means dark
            }

            SelvotixOfficeDigitizerTheme(darkTheme = darkTheme) {
                // Not saved across activity recreation, so if the activity is recreated during the
                // delay, the first-launch flag is still unset and the splash runs its full two
                // seconds again.
                var showSplash by remember { mutableStateOf(AppSettings.isFirstLaunch(context)) }

                // Show splash screen for 2 seconds on first launch
                LaunchedEffect(showSplash) {
                    // The effect restarts when showSplash turns false, and this guard makes that
                    // second run do nothing.
                    if (showSplash) {
                        delay(2000L)
                        // The flag is persisted before the splash is hidden, so later launches
                        // start straight on the main UI.
                        AppSettings.setFirstLaunchDone(context)
                        showSplash = false
                    }
                }

                if (showSplash) {
                    SplashScreen()
                } else {
                    // Created only after the splash, scoped to the activity so it survives
                    // recomposition and navigation.
                    val vm: AppViewModel = viewModel(factory = AppViewModel.factory(app.repository))
                    // Persists the new mode first, then updates the state that drives darkTheme
                    // above.
                    SelvotixOfficeDigitizerApp(vm, themeMode) {
                        AppSettings.setThemeMode(context, it)
                        themeMode = it
                    }
                }
            }
        }
    }
}

@Composable
fun SelvotixOfficeDigitizerApp(vm: AppViewModel, themeMode: String, onThemeModeChange: (String) -> Unit) {
    val nav = rememberNavController()
    // Null when the context is not an Activity, in which case startScan returns without doing
    // anything.
    val activity = LocalContext.current as? Activity
    val home = vm.homeUiState.collectAsStateWithLifecycle()
    val pendingUris = vm.pendingScanUrisFlow.collectAsStateWithLifecycle()
    val scannerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val scanResult = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
            // A null parse result or a scan with no pages both yield an empty list, which is
            // handled like a cancel.
            val uris = scanResult?.pages?.map { it.imageUri } ?: emptyList()
            if (uris.isNotEmpty()) {
                val replaceIndex = vm.pendingReplaceIndexFlow.value
                val appendDocId = vm.pendingAppendDocumentIdFlow.value
                
                // Replace a single pending page, append to an existing document, or save a new scan
                when {
                    // Replacing takes precedence over appending; only the first returned page
                    // replaces the pending page at replaceIndex, and any further pages are
                    // dropped.
                    replaceIndex != null -> {
                        vm.replacePendingScanUri(replaceIndex, uris.first())
                        vm.setPendingReplaceIndex(null)
                    }
                    appendDocId != null -> {
                        // The append id is cleared inside the callback passed to
                        // appendPagesToDocument rather than straight after the call.
                        vm.appendPagesToDocument(appendDocId, uris) {
                            vm.setPendingAppendDocumentId(null)
                        }
                    }
                    else -> {
                        // The save-scan destination reads these through pendingUris, so they are
                        // stored before navigating.
                        vm.setPendingScanUris(uris)
                        nav.navigate(Routes.SAVE_SCAN)
                    }
                }
            } else {
                // Clearing both targets keeps a later new scan from being routed into an old
                // replace or append.
                vm.setPendingAppendDocumentId(null)
                vm.setPendingReplaceIndex(null)
            }
        } else {
            vm.setPendingAppendDocumentId(null)
            vm.setPendingReplaceIndex(null)
        }
    }

    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            HomeRouteContent(vm, activity, scannerLauncher, nav, home)(this, it)
        }
        composable(Routes.INFO) {
            InfoDestination(nav)(this, it)
        }
        composable(Routes.SETTINGS) {
            SettingsDestination(nav, themeMode, onThemeModeChange, vm)(this, it)
        }
        // The ids in these routes are read as Long, so the route strings must carry numeric
        // values.
        composable(Routes.REGISTER, arguments = listOf(navArgument("registerId") { type = NavType.LongType })) {
            RegisterRouteContent(vm, nav, this, it)
        }
        composable(Routes.DOCUMENT, arguments = listOf(navArgument("documentId") { type = NavType.LongType })) {
            with(DocumentRoute(vm, nav, activity, scannerLauncher, home)) { invoke(it) }
        }
        composable(Routes.PAGE_EDIT, arguments = listOf(navArgument("pageId") { type = NavType.LongType })) {
            PageEditDestination(vm, nav)(this, it)
        }
        composable(
            Routes.PAGE_VIEWER,
            arguments = listOf(
                navArgument("documentId") { type = NavType.LongType },
                navArgument("pageId") { type = NavType.LongType }
            )
        ) {
            PageViewerRouteContent(vm, nav)(this, it)
        }
        composable(Routes.SAVE_SCAN) {
            SaveScanDestination(vm, nav, activity, scannerLauncher, pendingUris, home)(this, it)
        }
    }
}

/**
 * Launching only succeeds while scannerLauncher is registered, which holds while its composable is
 * in composition.
 */
internal fun startScan(activity: Activity?, scannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>) {
    val act = activity ?: return
    // Full mode with gallery import; both JPEG and PDF are requested, but the result handler above
    // uses only each page's image URI.
    val options = GmsDocumentScannerOptions.Builder()
        .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
        .setGalleryImportAllowed(true)
        .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG, GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
        .build()
    // Getting the intent is asynchronous; on success the intent sender goes to the shared
    // launcher, and on failure a long toast shows the error message or a fixed German fallback
    // text.
    GmsDocumentScanning.getClient(options)
        .getStartScanIntent(act)
        .addOnSuccessListener { scannerLauncher.launch(IntentSenderRequest.Builder(it).build()) }
        .addOnFailureListener { Toast.makeText(act, it.message ?: "Scanner konnte nicht gestartet werden", Toast.LENGTH_LONG).show() }
}
