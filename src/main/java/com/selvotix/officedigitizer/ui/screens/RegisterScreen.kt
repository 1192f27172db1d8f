/*
 * Shows one register's documents as a list with sort-mode chips, a favourite toggle per row and a
 * reorder mode in which rows are moved by long-press dragging. RegisterScreen keeps a working copy
 * of the sorted documents (localDocs), and the drag handler permutes this copy directly. The
 * resulting id order goes to onReorderDocuments when a drag ends and again when Done is pressed;
 * outside reorder mode the copy is reset from the sorted input. DocumentRowContent draws each
 * row's thumbnail, name, date and page count. Sorting, favourites and persistence happen only
 * through the callbacks; the screen holds nothing but transient UI state.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.model.RegisterSortMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    register: RegisterEntity?,
    documents: List<DocumentWithDetails>,
    onBack: () -> Unit,
    onDocumentClick: (Long) -> Unit,
    onSortModeChange: (RegisterSortMode) -> Unit,
    onToggleFavorite: (Long, Boolean) -> Unit,
    onReorderDocuments: (List<Long>) -> Unit
) {
    var reorderMode by remember { mutableStateOf(false) }
    // Id of the row being dragged, or null. While it is non-null, list scrolling is turned off so
    // that vertical finger movement moves the row instead of scrolling the list.
    var draggingId by remember { mutableStateOf<Long?>(null) }
    // Vertical pixel offset of the dragged row from its current slot. It is corrected by one row
    // step after each swap, so the row stays under the finger.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // Must match the LazyColumn's spacedBy(12.dp), because one row step is the row height plus
    // this gap.
    val itemSpacingPx = with(density) { 12.dp.toPx() }

    // DATE_ASC sorts oldest first and CUSTOM sorts by the stored orderIndex. Any other mode,
    // including a null register, sorts newest first. Each branch returns a new list and leaves
    // documents unchanged.
    fun sortDocuments(mode: RegisterSortMode?): List<DocumentWithDetails> = when (mode) {
        RegisterSortMode.DATE_ASC -> documents.sortedBy { it.document.createdAt }
        RegisterSortMode.CUSTOM -> documents.sortedBy { it.document.orderIndex }
        else -> documents.sortedByDescending { it.document.createdAt }
    }

    // Recomputed only when the documents list or the register's sort mode changes.
    val sorted = remember(documents, register?.sortMode) { sortDocuments(register?.sortMode) }
    // Seeded once from sorted. After that it changes only through the LaunchedEffect below and
    // through the drag handler.
    var localDocs by remember { mutableStateOf(sorted) }

    // Resyncs the working list from the sorted input outside reorder mode. In reorder mode the
    // working order stays as dropped, and only the documents' data is refreshed, until Done.
    LaunchedEffect(sorted, reorderMode) {
        // Ids missing from localDocs are not added, and ids no longer in sorted keep their old
        // entry. Example: localDocs [B, A] and sorted [A, B'] give [B', A].
        localDocs = if (!reorderMode) sorted else localDocs.map { d -> sorted.firstOrNull { it.document.id == d.document.id } ?: d }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        register?.name ?: "",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    if (reorderMode) {
                        // Sends the full current id order and then leaves reorder mode. Leaving
                        // restarts the LaunchedEffect, which replaces localDocs with sorted, so
                        // the new order shows once the caller's data reflects it.
                        TextButton(onClick = {
                            onReorderDocuments(localDocs.map { it.document.id })
                            reorderMode = false
                            draggingId = null
                            dragOffset = 0f
                        }) {
                            Text("Fertig")
                        }
                    } else {
                        // Starts reordering from the current sorted order, which is what the user
                        // sees at that moment.
                        TextButton(onClick = {
                            localDocs = sorted
                            reorderMode = true
                        }) {
                            Text("Anordnen")
                        }
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            state = listState,
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 8.dp,
                end = 16.dp,
                bottom = 24.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            userScrollEnabled = draggingId == null
        ) {
            // Header item placed above the documents. The drag code finds rows by key rather than
            // by index, so this extra item does not shift its lookups.
            item {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per enum value. A chip is highlighted only when it matches the
                        // register passed in, so a click just reports the mode and the highlight
                        // follows once new data arrives.
                        RegisterSortMode.values().forEach { mode ->
                            FilterChip(
                                selected = register?.sortMode == mode,
                                onClick = { onSortModeChange(mode) },
                                label = { Text(mode.name) }
                            )
                        }
                    }
                    // Counts the working list, which holds the same documents as sorted, only in a
                    // different order.
                    Text(
                        "${localDocs.size} Dokument(e)",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // With no documents, only the header and this hint are shown.
            if (localDocs.isEmpty()) {
                item {
                    Text(
                        "Noch keine Dokumente in diesem Register.",
                        modifier = Modifier.padding(vertical = 24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // Keying rows by document id keeps each row's composition, including its running
                // pointerInput, attached to its document when localDocs is permuted. Without it, a
                // drag would jump to another row after the first swap.
                itemsIndexed(localDocs, key = { _, doc -> doc.document.id }) { _, doc ->
                    val isDragging = draggingId == doc.document.id
                    // The graphicsLayer translation moves only the drawing of the dragged row, not
                    // its layout. Neighbours therefore stay in place until an actual swap reorders
                    // localDocs.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer { translationY = if (isDragging) dragOffset else 0f }
                            .then(
                                if (reorderMode) {
                                    // Keyed on the id, so the gesture detector restarts only if
                                    // the row's document changes. Leaving reorder mode drops this
                                    // modifier and with it any drag in progress.
                                    Modifier.pointerInput(doc.document.id) {
                                        // On start the row is marked as dragged, and each move
                                        // adds its y delta to dragOffset. On end the order is
                                        // reported. On cancel only the drag state is cleared, so
                                        // swaps already made stay in localDocs and are sent with
                                        // Done.
                                        detectDragGesturesAfterLongPress(
                                            onDragStart = {
                                                draggingId = doc.document.id
                                                dragOffset = 0f
                                            },
                                            onDrag = { change, amount ->
                                                change.consume()
                                                dragOffset += amount.y
                                                // Swap with the neighbour once dragged past half of one row step
                                                val itemInfo = listState.layoutInfo.visibleItemsInfo
                                                    .firstOrNull { it.key == doc.document.id }
                                                if (itemInfo != null) {
                                                    // Example: a 100 px row plus a 12 px gap gives a 112
                                                    // px step, so a swap happens once the offset passes
                                                    // 56 px.
                                                    val step = itemInfo.size + itemSpacingPx
                                                    // Reads localDocs anew on every event, because
                                                    // earlier swaps in the same drag have already
                                                    // replaced it.
                                                    val current = localDocs
                                                    // The position is looked up by id because it changes
                                                    // with every swap.
                                                    val from = current.indexOfFirst { it.document.id == doc.document.id }
                                                    // At most one swap happens per event. A jump of more
                                                    // than one and a half steps is worked off over later
                                                    // events. The lastIndex check stops the last row
                                                    // from moving further down.
                                                    if (from >= 0 && dragOffset > step / 2 && from < current.lastIndex) {
                                                        // Moves the row down by one. Example: an offset of
                                                        // 60 with step 112 becomes -52 after the swap, so
                                                        // the row stays visually under the finger.
                                                        localDocs = current.toMutableList().apply { add(from + 1, removeAt(from)) }
                                                        dragOffset -= step
                                                    } else if (from > 0 && dragOffset < -step / 2) {
                                                        // Mirror of the downward case. Index 0 cannot move
                                                        // up.
                                                        localDocs = current.toMutableList().apply { add(from - 1, removeAt(from)) }
                                                        dragOffset += step
                                                    }
                                                }
                                            },
                                            onDragEnd = {
                                                onReorderDocuments(localDocs.map { it.document.id })
                                                draggingId = null
                                                dragOffset = 0f
                                            },
                                            onDragCancel = {
                                                draggingId = null
                                                dragOffset = 0f
                                            }
                                        )
                                    }
                                } else {
                                    // Outside reorder mode no drag handler is attached, and the
                                    // card's click opens the document instead.
                                    Modifier
                                }
                            )
                            .clickable(enabled = !reorderMode) { onDocumentClick(doc.document.id) }
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(modifier = Modifier.weight(1f)) {
                                DocumentRowContent(doc)
                            }
                            // Sends the negation of the flag currently shown. The icon changes
                            // only after new documents arrive; in reorder mode that happens
                            // through the merge in the LaunchedEffect.
                            IconButton(onClick = {
                                onToggleFavorite(doc.document.id, !doc.document.isFavorite)
                            }) {
                                Icon(
                                    if (doc.document.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                    contentDescription = "Favorit"
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the preview, name and metadata line for one document. It is used by the rows of
 * RegisterScreen.
 */
@Composable
internal fun DocumentRowContent(doc: DocumentWithDetails) {
    val context = LocalContext.current
    // The first page is the one with the smallest orderIndex, not the first in the list. With no
    // pages it is null, and a placeholder is drawn instead.
    val firstPage = doc.pages.minByOrNull { it.orderIndex }
    // The formatter is rebuilt only when createdAt changes. createdAt is read as epoch
    // milliseconds, and the fixed dd.MM.yyyy pattern is used with the default locale.
    val dateText = remember(doc.document.createdAt) {
        SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            .format(Date(doc.document.createdAt))
    }
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (firstPage != null) {
            // With memory and disk caching turned off, every load of this request decodes the file
            // again, so a file rewritten under the same path shows its current content.
            val imageRequest = ImageRequest.Builder(context)
                .data(File(firstPage.filePath))
                .memoryCachePolicy(CachePolicy.DISABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .build()
            AsyncImage(
                model = imageRequest,
                contentDescription = "Vorschau",
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop
            )
        } else {
            // The placeholder uses the same 56 dp size and 12 dp corners as the thumbnail, so rows
            // with and without pages line up.
            Surface(
                modifier = Modifier.size(56.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Info, contentDescription = null)
                }
            }
        }

        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column only the width left after the preview and spacer, so long
        // names are ellipsized rather than widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                doc.document.name,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The page count is the number of loaded pages, and the date is the one formatted
            // above.
            Text(
                "$dateText · ${doc.pages.size} Seite(n)",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
