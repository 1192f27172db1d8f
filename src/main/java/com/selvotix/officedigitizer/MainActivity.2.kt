package com.selvotix.officedigitizer

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.selvotix.officedigitizer.ui.AppViewModel

@Composable
fun SelvotixOfficeDigitizerApp(vm: AppViewModel, themeMode: String, onThemeModeChange: (String) -> Unit) {
    val nav = rememberNavController()
    // Null when the context is not an Activity; startScan then returns without launching anything.
    val activity = LocalContext.current as? Activity
    val home by vm.homeUiState.collectAsStateWithLifecycle()
    val pendingUris by vm.pendingScanUrisFlow.collectAsStateWithLifecycle()
    // One launcher is shared by the home, document and saveScan routes, so pending flags in the
    // view model decide what a finished scan does.
    val scannerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val scanResult = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
            val uris = scanResult?.pages?.map { it.imageUri } ?: emptyList()
            if (uris.isNotEmpty()) {
                // A pending replace takes priority over a pending append when both are set.
                val replaceIndex = vm.pendingReplaceIndexFlow.value
                val appendDocId = vm.pendingAppendDocumentIdFlow.value
                
                // Replace a single pending page, append to an existing document, or save a new scan
                when {
                    replaceIndex != null -> {
                        // Only the first scanned page is used for a replace, even if several were
                        // captured.
                        vm.replacePendingScanUri(replaceIndex, uris.first())
                        // Cleared at once so the next scan is not taken as another replace.
                        vm.setPendingReplaceIndex(null)
                    }
                    appendDocId != null -> {
                        vm.appendPagesToDocument(appendDocId, uris) {
                            // The append flag is cleared only once the append completes, not right
                            // after starting it.
                            vm.setPendingAppendDocumentId(null)
                        }
                    }
                    else -> {
                        // Set before navigating so saveScan reads the new URIs from the start.
                        vm.setPendingScanUris(uris)
                        nav.navigate("saveScan")
                    }
                }
            } else {
                // An empty result, like a cancelled scan, clears both flags so the next scan
                // starts as a new document.
                vm.setPendingAppendDocumentId(null)
                vm.setPendingReplaceIndex(null)
            }
        } else {
            vm.setPendingAppendDocumentId(null)
            vm.setPendingReplaceIndex(null)
        }
    }

    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            HomeRoute(vm, activity, scannerLauncher, nav, home)
        }
        composable("info") {
            InfoRoute(nav)
        }
        composable("settings") {
            SettingsRoute(nav, themeMode, onThemeModeChange, vm)
        }
        // The argument is parsed as Long and must match the Long ids passed when navigating here.
        composable("register/{registerId}", arguments = listOf(navArgument("registerId") { type = NavType.LongType })) {
            RegisterRoute(vm, nav)
        }
        composable("document/{documentId}", arguments = listOf(navArgument("documentId") { type = NavType.LongType })) {
            DocumentRoute(vm, nav, activity, scannerLauncher, home)
        }
        composable("pageEdit/{pageId}", arguments = listOf(navArgument("pageId") { type = NavType.LongType })) {
            PageEditRoute(vm, nav)
        }
        composable(
            "pageViewer/{documentId}/{pageId}",
            arguments = listOf(
                navArgument("documentId") { type = NavType.LongType },
                navArgument("pageId") { type = NavType.LongType }
            )
        ) {
            PageViewerRoute(vm, nav)
        }
        composable("saveScan") {
            SaveScanRoute(vm, nav, activity, scannerLauncher, pendingUris, home)
        }
    }
}

/**
 * Does nothing without an Activity. If the scanner cannot start, a long toast shows the error
 * message or a fallback text.
 */
internal fun startScan(activity: Activity?, scannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>) {
    val act = activity ?: return
    val options = GmsDocumentScannerOptions.Builder()
        .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
        .setGalleryImportAllowed(true)
        .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG, GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
        .build()
    GmsDocumentScanning.getClient(options)
        .getStartScanIntent(act)
        .addOnSuccessListener { scannerLauncher.launch(IntentSenderRequest.Builder(it).build()) }
        .addOnFailureListener { Toast.makeText(act, it.message ?: "Scanner konnte nicht gestartet werden", Toast.LENGTH_LONG).show() }
}
