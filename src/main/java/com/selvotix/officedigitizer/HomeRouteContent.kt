/*
 * Builds the home screen from the current HomeUiState and wires each user action to the view model
 * for data changes, to the navigation controller for moving to other routes, or to the document
 * scanner launcher. The constructor keeps these dependencies for the object's lifetime, while
 * invoke runs inside composition and may run many times. Each callback is wrapped in remember
 * keyed on its dependencies, so HomeScreen keeps getting the same callback instances across
 * recompositions until one of those dependencies changes.
 */
package com.selvotix.officedigitizer

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.HomeUiState
import com.selvotix.officedigitizer.ui.navigation.Routes
import com.selvotix.officedigitizer.ui.screens.HomeScreen

/** Content of the home destination; every callback is remembered against what it captures. */
internal class HomeRouteContent(
    private val vm: AppViewModel,
    private val activity: Activity?,
    private val scannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val nav: NavHostController,
    private val homeState: State<HomeUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading value during composition subscribes this function to the state, so each new
        // HomeUiState recomposes it and passes the fresh state down.
        val state = homeState.value
        HomeScreen(
            state = state,
            onSearchChange = remember(vm) { SearchQueryHandler(vm) },
            onStartScan = remember(activity, scannerLauncher) {
                {
                    // The lambda is keyed on both the activity, which may be null, and the
                    // launcher, so replacing either one yields a new lambda instead of keeping a
                    // stale captured reference.
                    startScan(activity, scannerLauncher)
                }
            },
            onNavigateInfo = remember(nav) { { nav.navigate(Routes.INFO) } },
            onNavigateSettings = remember(nav) { { nav.navigate(Routes.SETTINGS) } },
            onOpenRegister = remember(nav) { { nav.navigate(Routes.register(it)) } },
            onOpenDocument = remember(nav) { { nav.navigate(Routes.document(it)) } },
            onCreateRegister = remember(vm) { { vm.createRegister(it) } },
            onRenameRegister = remember(vm) { RenameRegisterHandler(vm) },
            onDeleteRegister = remember(vm) { DeleteRegisterHandler(vm) },
            onToggleRegisterFavorite = remember(vm) { RegisterFavoriteHandler(vm) },
            onReorderRegisters = remember(vm) { ReorderRegistersHandler(vm) },
            onToggleDocumentFavorite = remember(vm) { DocumentFavoriteHandler(vm) },
            onMoveDocument = remember(vm) { { documentId, targetId -> vm.moveDocument(documentId, targetId) } },
            onPickPdf = remember(vm) { { uri, resolver -> vm.importPickedPdf(uri, resolver) } }
        )
    }
}
