package com.selvotix.officedigitizer.ui.screens

import androidx.compose.runtime.Composable
import com.selvotix.officedigitizer.data.model.DocumentWithDetails

// SKELETON
@Composable
fun PageViewerScreen(document: DocumentWithDetails?, initialPageId: Long, onBack: () -> Unit) {
}
