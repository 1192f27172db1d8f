/*
 * Shows the settings screen as a navigation destination. Export migration, backup, restore and
 * gallery visibility actions are routed to the view model. The theme mode and its change handler
 * come from the caller rather than the view model.
 */
package com.selvotix.officedigitizer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.screens.SettingsScreen

class SettingsDestination(
    private val nav: NavHostController,
    private val themeMode: String,
    private val onThemeModeChange: (String) -> Unit,
    private val vm: AppViewModel,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SettingsScreen(
            { nav.popBackStack() },
            themeMode,
            onThemeModeChange,
            { oldTree, newTree, onDone ->
                vm.migrateExport(oldTree, newTree, onDone)
            },
            { uri, onDone -> vm.createBackup(uri, onDone) },
            { uri, onDone -> vm.restoreBackup(uri, onDone) },
            { visible, onDone -> vm.setGalleryVisible(visible, onDone) },
        )
    }
}
