/*
 * Compose screen for one document: a header card, then a card per page with drag-to-reorder,
 * rotate, edit, OCR and delete, and dialogs for editing, deleting, OCR text, export or print
 * format and messages. Every action leaves through a callback; the screen holds only UI state,
 * remembered in DocumentScreen and handed as MutableState to helper composables that write back
 * into it. The shown page order comes from a local copy that follows the stored order except
 * during a drag. The functions below supply the format dialog's page-size menu, preview,
 * page-range parsing and the edit dialog's register menu.
 */
package com.selvotix.officedigitizer.ui.screens

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.repository.PdfExportOptions
import com.selvotix.officedigitizer.data.repository.PdfOrientation
import com.selvotix.officedigitizer.data.repository.PdfPageSize
import java.io.File

/** Shows a document's details and pages; a null document (loading or just deleted) shows a spinner. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentScreen(
    document: DocumentWithDetails?,
    registers: List<RegisterEntity>,
    onBack: () -> Unit,
    onFavorite: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onUpdate: (String, Long, List<String>) -> Unit,
    onRotateAll: () -> Unit,
    onAddPages: () -> Unit,
    onRotatePage: (Long) -> Unit,
    onDeletePage: (Long) -> Unit,
    onOpenCropEditor: (Long) -> Unit,
    onOpenViewer: (Long) -> Unit,
    onRecognizeText: (Long, (Result<String>) -> Unit) -> Unit,
    onReorderPages: (List<Long>) -> Unit,
    onExport: (DocumentWithDetails, PdfExportOptions, (Result<Uri>) -> Unit) -> Unit,
    onPrint: (Activity, DocumentWithDetails, PdfExportOptions, (Result<Unit>) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Passed to the drag handler along with listState.
    val density = LocalDensity.current
    val listState = rememberLazyListState()

    // Export/print dialog state, shared with the header card and DocumentScreenContent.
    val selectedPageIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // "all" selects every page; any other value makes parsePageSelection read customPagesText.
    val pageSelectionMode = remember { mutableStateOf("all") }
    val customPagesText = remember { mutableStateOf("") }
    val selectedOrientation = remember { mutableStateOf(PdfOrientation.PORTRAIT) }
    val selectedPageSize = remember { mutableStateOf(PdfPageSize.A4) }
    val fitToPage = remember { mutableStateOf(true) }
    val formatMenuExpanded = remember { mutableStateOf(false) }
    // Index into sortedPages for the preview; out of range falls back to the first page.
    val previewPageIndex = remember { mutableIntStateOf(0) }
    // Null hides the format dialog; "pdf" labels it as export, any other value as print.
    val formatDialogAction = remember { mutableStateOf<String?>(null) }
    // Any non-null text opens the message dialog composed last.
    val message = remember { mutableStateOf<String?>(null) }

    val ocrTextDialog = remember { mutableStateOf<String?>(null) }
    // The page whose text recognition is running, if any.
    val ocrBusyPageId = remember { mutableStateOf<Long?>(null) }
    // Non-null opens the delete-page confirmation.
    val pageToDelete = remember { mutableStateOf<PageEntity?>(null) }
    var showEdit by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The shown order follows the stored order except while a page is being dragged.
    val sortedPages = remember(document) { document?.pages?.sortedBy { it.orderIndex } ?: emptyList() }
    // Not keyed on the document: it keeps the dragged order during a drag, and the effect below
    // refreshes it.
    val localPages = remember { mutableStateOf(sortedPages) }
    val draggingPageId = remember { mutableStateOf<Long?>(null) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Restarts when the stored order or the drag state changes; once no page is dragged it takes
    // the stored order again.
    LaunchedEffect(sortedPages, draggingPageId.value) {
        if (draggingPageId.value == null) localPages.value = sortedPages
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(document?.document?.name ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }
                },
                actions = {
                    if (document != null) {
                        // Sends the opposite of the current flag.
                        IconButton(onClick = { onFavorite(!document.document.isFavorite) }) { FavoriteStarIcon(document) }
                        IconButton(onClick = onRotateAll) { Icon(Icons.Default.RotateRight, contentDescription = "Alle Seiten drehen") }
                        IconButton(onClick = onAddPages) { Icon(Icons.Default.AddAPhoto, contentDescription = "Seiten hinzufügen") }
                        IconButton(onClick = { showEdit = true }) { Icon(Icons.Default.Edit, contentDescription = "Bearbeiten") }
                        IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, contentDescription = "Dokument löschen") }
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        if (document == null) {
            // While document is null only the spinner shows; the page list isn't built.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        // Goes into the item keys and pointerInput keys, so a new updatedAt gives new keys and
        // restarts drag detection.
        val docUpdatedAt = document.document.updatedAt
        val pages = localPages.value
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            userScrollEnabled = draggingPageId.value == null
        ) {
            item {
                Card(shape = RoundedCornerShape(20.dp)) {
                    // Gets the shared selection and dialog state so its controls can change them.
                    DocumentScreenCardContent(document, context, selectedPageIds, pageSelectionMode, customPagesText, selectedOrientation, formatDialogAction, message)
                }
            }
            // The key carries updatedAt, as DragMoveAction looks visible items up by it.
            items(
                count = pages.size,
                key = PageItemKey({ _, page -> "${page.id}_$docUpdatedAt" }, pages),
                contentType = PageItemContentType(pages)
            ) { index ->
                val page = pages[index]
                val isDragging = draggingPageId.value == page.id
                // The dragged card is raised above its neighbours and follows dragOffset through
                // graphicsLayer, without relayout.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer { translationY = if (isDragging) dragOffset.floatValue else 0f },
                    shape = RoundedCornerShape(20.dp)
                ) {
                    PageCardContent(
                        page = page,
                        context = context,
                        onPageClick = onOpenViewer,
                        sortedPages = pages,
                        dragHandleModifier = Modifier.pointerInput(page.id, docUpdatedAt) {
                            // Works on localPages and dragOffset during the drag and is given
                            // onReorderPages for the new order.
                            detectDragHandle(localPages, page, draggingPageId, dragOffset, onReorderPages, listState, density, docUpdatedAt)
                        },
                        onEditPage = onOpenCropEditor,
                        onRecognizePage = onRecognizeText,
                        isDragging = isDragging,
                        ocrTextDialog = ocrTextDialog,
                        ocrBusyPageId = ocrBusyPageId,
                        message = message,
                        pageToDelete = pageToDelete
                    )
                    IconButton(onClick = { onRotatePage(page.id) }, modifier = Modifier.align(Alignment.End)) {
                        Icon(Icons.Default.RotateRight, contentDescription = "Seite drehen")
                    }
                }
            }
        }
    }

    if (document != null && showEdit) {
        // remember without keys: the fields take the document's values each time the dialog opens
        // and keep edits while it is open.
        var name by remember { mutableStateOf(document.document.name) }
        var tagsText by remember { mutableStateOf(document.tags.joinToString(", ") { it.tag }) }
        val selectedRegister = remember { mutableStateOf(document.document.registerId) }
        val expanded = remember { mutableStateOf(false) }
        // The dialogs holding a text field size themselves: with the platform's default width,
        // Robolectric's dialog window measures them again without end.
        AlertDialog(
            onDismissRequest = { showEdit = false },
            modifier = Modifier.padding(horizontal = 24.dp),
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = { Text("Dokument bearbeiten") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true, shape = RoundedCornerShape(14.dp))
                    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
                        // Shows the selected register's name, or an empty field if its id isn't in
                        // registers.
                        EditDocumentDialogFieldContent(registers.firstOrNull { it.id == selectedRegister.value }?.name ?: "", expanded, registers, selectedRegister)
                    }
                    OutlinedTextField(value = tagsText, onValueChange = { tagsText = it }, label = { Text("Tags (mit Komma getrennt)") }, shape = RoundedCornerShape(14.dp))
                }
            },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    onUpdate(name.trim(), selectedRegister.value, tagsText.split(",").map { it.trim() }.filter { it.isNotBlank() })
                    showEdit = false
                }) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { showEdit = false }) { Text("Abbrechen") } }
        )
    }

    if (confirmDelete) {
        // Both buttons close the dialog first; confirming then calls onDelete.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Dokument löschen?") },
            text = { Text("Das Dokument und alle Seiten werden gelöscht.") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Löschen") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") } }
        )
    }

    pageToDelete.value?.let { page ->
        AlertDialog(
            onDismissRequest = { pageToDelete.value = null },
            title = { Text("Seite löschen?") },
            text = { Text("Seite ${page.orderIndex + 1} wird gelöscht.") },
            confirmButton = { TextButton(onClick = { pageToDelete.value = null; onDeletePage(page.id) }) { Text("Löschen") } },
            dismissButton = { TextButton(onClick = { pageToDelete.value = null }) { Text("Abbrechen") } }
        )
    }

    ocrTextDialog.value?.let { text ->
        AlertDialog(
            onDismissRequest = { ocrTextDialog.value = null },
            title = { Text("Erkannter Text") },
            text = { Text(text, modifier = Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { TextButton(onClick = { clipboard.setText(AnnotatedString(text)) }) { Text("Kopieren") } },
            dismissButton = { TextButton(onClick = { ocrTextDialog.value = null }) { Text("Schließen") } }
        )
    }

    formatDialogAction.value?.let { action ->
        val isLandscape = selectedOrientation.value == PdfOrientation.LANDSCAPE
        val size = selectedPageSize.value
        // Width over height of the paper as turned: for widthPt 600 and heightPt 800, portrait
        // gives 0.75 and landscape 1.33.
        val paperRatio = if (isLandscape) size.heightPt.toFloat() / size.widthPt else size.widthPt.toFloat() / size.heightPt
        Dialog(onDismissRequest = { formatDialogAction.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.padding(horizontal = 24.dp), shape = RoundedCornerShape(24.dp), tonalElevation = 6.dp) {
                // DocumentScreenContent returns a composable lambda, called at once with (). The
                // preview page falls back to the first page and is null for a document without
                // pages.
                DocumentScreenContent(
                    action, sortedPages, formatMenuExpanded, selectedPageSize, selectedOrientation, paperRatio,
                    previewPageIndex, sortedPages.getOrNull(previewPageIndex.intValue) ?: sortedPages.firstOrNull(),
                    context, isLandscape, fitToPage, pageSelectionMode, selectedPageIds, customPagesText, document,
                    onExport, onPrint, formatDialogAction, message
                )()
            }
        }
    }

    // Composed last, so it also shows above the export dialog.
    message.value?.let { text ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { message.value = null }) { Text("OK") } }
        )
    }
}

@Composable
internal fun PageSizeButtonContent(selectedPageSize: MutableState<PdfPageSize>) {
    Text(selectedPageSize.value.label)
    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
}

@Composable
internal fun ColumnScope.PageSizeMenuContent(selectedPageSize: MutableState<PdfPageSize>, formatMenuExpanded: MutableState<Boolean>) {
    // Lists every PdfPageSize entry; picking one also closes the menu.
    PdfPageSize.entries.forEach { size ->
        DropdownMenuItem(text = { Text(size.label) }, onClick = {
            selectedPageSize.value = size
            formatMenuExpanded.value = false
        })
    }
}

/** The page image on the paper; fit shows all of it, otherwise it fills the paper and is cropped. */
@Composable
internal fun PreviewContent(previewPage: PageEntity?, context: Context, isLandscape: Boolean, paperRatio: Float, fitToPage: MutableState<Boolean>) {
    // Without a page nothing is drawn.
    if (previewPage == null) return
    // Both caches are off, so each preview reads the file from disk.
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(File(previewPage.filePath))
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build(),
        contentDescription = "Vorschau",
        modifier = Modifier.fillMaxSize(),
        contentScale = if (fitToPage.value) ContentScale.Fit else ContentScale.Crop
    )
}

/**
 * "all" gives every page; otherwise a text like "1-3,5" (1-based page numbers in page order,
 * inclusive ranges). An empty text, a malformed token, a reversed range or a number outside
 * 1..n gives an empty set.
 */
internal fun parsePageSelection(allPages: List<PageEntity>, pageSelectionMode: MutableState<String>, customPagesText: MutableState<String>): Set<Long> {
    // Numbers count positions in orderIndex order, not orderIndex values.
    val ordered = allPages.sortedBy { it.orderIndex }
    if (pageSelectionMode.value == "all") return ordered.map { it.id }.toSet()
    if (customPagesText.value.isBlank()) return emptySet()
    // Keeps pages in the order they were named and drops repeats: "3,1-3" gives pages 3, 1, 2.
    val chosen = LinkedHashSet<Long>()
    for (token in customPagesText.value.split(",")) {
        // A token without '-' gives one bound, so from equals to; "2-" or "a" fails toIntOrNull,
        // and the return inside map leaves the whole function with an empty set.
        val bounds = token.split("-").map { it.trim().toIntOrNull() ?: return emptySet() }
        // e.g. "1-2-3" has three bounds.
        if (bounds.size > 2) return emptySet()
        val from = bounds.first()
        val to = bounds.last()
        // With four pages, "2-5", "3-1" and "0" each give an empty set.
        if (from < 1 || to > ordered.size || from > to) return emptySet()
        for (number in from..to) chosen += ordered[number - 1].id
    }
    return chosen
}

@Composable
internal fun ExportButtonLabel(action: String) {
    // Any action other than "pdf" is labelled as printing.
    Text(if (action == "pdf") "PDF exportieren" else "Drucken")
}

/** Reads only the image bounds: wider than high is landscape. */
internal fun detectPageOrientation(filePath: String): PdfOrientation {
    // inJustDecodeBounds reads only the image header, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(filePath, bounds)
    // A square image counts as portrait, and so does an unreadable file, whose bounds are both -1.
    return if (bounds.outWidth > bounds.outHeight) PdfOrientation.LANDSCAPE else PdfOrientation.PORTRAIT
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExpandedTrailingIcon(expanded: Boolean) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
}

@Composable
internal fun ColumnScope.RegisterMenuItems(registers: List<RegisterEntity>, selectedRegister: MutableState<Long>, expanded: MutableState<Boolean>) {
    // Picking a register stores its id and closes the menu.
    registers.forEach { register ->
        DropdownMenuItem(text = { Text(register.name) }, onClick = {
            selectedRegister.value = register.id
            expanded.value = false
        })
    }
}
