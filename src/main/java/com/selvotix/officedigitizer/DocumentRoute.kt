/*
 * Shows the detail screen for one document and connects each DocumentScreen action to an
 * AppViewModel call or a navigation step. The document id is read from the back stack entry's
 * arguments and then used by every callback. The document is collected as lifecycle-aware state,
 * and the register choices come from the shared home state. Adding pages stores the id as the
 * pending append target before the scanner starts.
 */
package com.selvotix.officedigitizer

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.HomeUiState
import com.selvotix.officedigitizer.ui.navigation.Routes
import com.selvotix.officedigitizer.ui.screens.DocumentScreen

/**
 * The activity may be null and is passed to startScan unchanged.
 */
class DocumentRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val activity: Activity?,
    private val scannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val homeState: State<HomeUiState>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Only a null arguments bundle ends composition here, because Bundle.getLong returns 0 for
        // a missing key instead of null.
        val docId = entry.arguments?.getLong("documentId") ?: return
        // This is null until the first emission, so DocumentScreen has to render without a
        // document.
        val detail by vm.observeDocument(docId).collectAsStateWithLifecycle(initialValue = null)
        // Deleting pops the back stack only through the callback handed to deleteDocument, not
        // right after the call.
        DocumentScreen(
            document = detail,
            registers = homeState.value.registers.map { it.register },
            onBack = { nav.popBackStack() },
            onFavorite = { vm.setDocumentFavorite(docId, it) },
            onDelete = { vm.deleteDocument(docId) { nav.popBackStack() } },
            onUpdate = { name, reg, tags -> vm.updateDocument(docId, name, reg, tags) },
            onRotateAll = { vm.rotateDocument(docId) },
            onAddPages = {
                vm.setPendingAppendDocumentId(docId)
                startScan(activity, scannerLauncher)
            },
            onRotatePage = { vm.rotatePage(it) },
            onDeletePage = { vm.deletePage(it) },
            onOpenCropEditor = { nav.navigate(Routes.pageEdit(it)) },
            onOpenViewer = { pageId -> nav.navigate(Routes.pageViewer(docId, pageId)) },
            onRecognizeText = { pageId, cb -> vm.recognizePageText(pageId, cb) },
            onReorderPages = { ordered -> vm.reorderPages(docId, ordered) },
            onExport = { doc, options, cb -> vm.exportPdf(doc, options, cb) },
            onPrint = { printActivity, doc, options, cb -> vm.printDocument(printActivity, doc, options, cb) }
        )
    }
}
