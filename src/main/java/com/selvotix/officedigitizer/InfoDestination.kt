/*
 * Shows the info screen as a navigation destination whose only action, going back, pops the
 * navigation back stack.
 */
package com.selvotix.officedigitizer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvotix.officedigitizer.ui.screens.InfoScreen

class InfoDestination(
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Popping removes this entry, returning to whichever destination opened the info screen.
        InfoScreen({ nav.popBackStack() })
    }
}
