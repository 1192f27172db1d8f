package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import java.io.File

/** Blättert durch die Seiten eines Dokuments; beginnt bei der gewählten Seite. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageViewerScreen(document: DocumentWithDetails?, initialPageId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val pages = document?.pages.orEmpty().sortedBy { it.orderIndex }
    // Created once the pages are known, so the pager opens at the chosen page; an unknown id opens
    // the first page.
    val pagerState = if (pages.isEmpty()) null else rememberPagerState(
        initialPage = pages.indexOfFirst { it.id == initialPageId }.coerceAtLeast(0)
    ) { pages.size }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { if (pagerState != null) Text("Seite ${pagerState.currentPage + 1}/${pages.size}") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        if (pagerState == null) {
            // The document is still loading (or has no pages).
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (document == null) CircularProgressIndicator()
            }
        } else {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize().padding(padding),
                key = { pages[it].id }
            ) { index ->
                val page = pages[index]
                // Caches off, as elsewhere: an edited page rewritten at the same path shows anew.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(File(page.filePath))
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .build(),
                    contentDescription = "Seite ${index + 1}",
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}
