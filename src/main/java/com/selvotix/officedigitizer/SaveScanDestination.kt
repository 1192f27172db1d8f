/*
 * Shows the review screen for freshly scanned pages before they become a document. Rotating,
 * removing and replacing pages go to the view model, which owns the pending page list read here
 * through pendingUris. Cancelling clears that list and leaves. Saving creates a document from the
 * list, then replaces this screen with the new document's screen.
 */
package com.selvotix.officedigitizer

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.HomeUiState
import com.selvotix.officedigitizer.ui.navigation.Routes
import com.selvotix.officedigitizer.ui.screens.SaveScanScreen

class SaveScanDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val activity: Activity?,
    private val scannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val pendingUris: State<List<Uri>>,
    private val homeState: State<HomeUiState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val pages = pendingUris.value
        // Only the register objects are passed on, not the rest of each home-state entry.
        val registers = homeState.value.registers.map { it.register }
        SaveScanScreen(
            pages,
            registers,
            { vm.clearPendingScanUris(); nav.popBackStack() },
            { page -> vm.rotatePendingScanUri(page) },
            { page -> vm.removePendingScanUri(page) },
            // Remember which page to replace, then rescan it
            { page ->
                vm.setPendingReplaceIndex(page)
                startScan(activity, scannerLauncher)
            },
            { title, registerId, tagIds ->
                vm.createDocument(registerId, title, pendingUris.value, tagIds) { docId ->
                    vm.clearPendingScanUris()
                    // Popping before navigating removes this review screen, so going back from the
                    // document skips the now-emptied review.
                    nav.popBackStack()
                    nav.navigate(Routes.document(docId))
                }
            },
        )
    }
}
