/*
 * Connects the register route to RegisterScreen. It reads the register id from the back-stack
 * entry and collects the register and its documents from the view model as lifecycle-aware state.
 * Screen callbacks become navigation or view model calls, and a reorder also sets the register's
 * sort mode to CUSTOM.
 */
package com.selvotix.officedigitizer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvotix.officedigitizer.data.model.RegisterSortMode
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.navigation.Routes
import com.selvotix.officedigitizer.ui.screens.RegisterScreen

@Composable
internal fun RegisterRouteContent(
    vm: AppViewModel,
    nav: NavHostController,
    scope: AnimatedContentScope,
    backStack: NavBackStackEntry,
) {
    // Nothing is shown when the route carries no arguments.
    val registerId = backStack.arguments?.getLong("registerId") ?: return
    // The register stays null until the flow first emits, so RegisterScreen must handle a missing
    // register.
    val reg by vm.observeRegister(registerId).collectAsStateWithLifecycle(initialValue = null)
    // The document list starts empty rather than null before the first emission.
    val docs by vm.observeDocuments(registerId).collectAsStateWithLifecycle(initialValue = emptyList())

    // On reorder, the new order is saved first and the sort mode is switched to CUSTOM second.
    RegisterScreen(
        register = reg,
        documents = docs,
        onBack = { nav.popBackStack() },
        onDocumentClick = { id -> nav.navigate(Routes.document(id)) },
        onSortModeChange = { mode -> vm.setRegisterSortMode(registerId, mode) },
        onToggleFavorite = { id, favorite -> vm.setDocumentFavorite(id, favorite) },
        onReorderDocuments = { ordered ->
            vm.reorderDocuments(ordered)
            vm.setRegisterSortMode(registerId, RegisterSortMode.CUSTOM)
        },
    )
}
