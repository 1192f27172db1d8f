/*
 * Shows one document page: the ids come from the back stack arguments, the document is observed
 * from the view model, and the viewer opens at the given page.
 */
package com.selvotix.officedigitizer

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selvotix.officedigitizer.ui.AppViewModel
import com.selvotix.officedigitizer.ui.screens.PageViewerScreen

internal class PageViewerRouteContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Nothing is shown when the destination was opened without arguments.
        val documentId = backStack.arguments?.getLong("documentId") ?: return
        // Bundle.getLong returns 0 for an absent key, so only a missing arguments bundle ends
        // composition early here.
        val pageId = backStack.arguments?.getLong("pageId") ?: return
        // This starts as null until the first emission, so PageViewerScreen may at first receive
        // no document.
        val details by vm.observeDocument(documentId).collectAsStateWithLifecycle(null)

        PageViewerScreen(
            document = details,
            initialPageId = pageId,
            onBack = remember(nav) { { nav.popBackStack() } }
        )
    }
}
