/*
 * Renders two Compose card bodies: one for a whole document, with its name, date, page count, tags
 * and PDF/print actions, and one for a single page, with its thumbnail and page actions. Neither
 * composable does any export, printing, OCR or deletion itself; each one writes into MutableState
 * holders or calls lambdas that its caller owns and observes. The PDF button and printDocument
 * both fill the same page-selection and orientation state with defaults for the whole document,
 * then set formatDialogAction to "pdf" or "print". Page cards share ocrBusyPageId, so the spinner
 * and the disabled state follow whichever page id it currently holds.
 */
package com.selvotix.officedigitizer.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.repository.PdfOrientation
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The eight parameters are the caller's state holders and are written directly, so the caller sees
 * every change on its next recomposition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.DocumentScreenCardContent(
    document: DocumentWithDetails,
    context: Context,
    selectedPageIds: MutableState<Set<Long>>,
    pageSelectionMode: MutableState<String>,
    customPagesText: MutableState<String>,
    selectedOrientation: MutableState<PdfOrientation>,
    formatDialogAction: MutableState<String?>,
    message: MutableState<String?>
) {
    // The left column takes all width left over by weight(1f), and the right column keeps its
    // natural width for the two fixed 116dp buttons.
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(document.document.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // createdAt is passed to Date as epoch milliseconds and formatted day-first with a
            // 24-hour clock in the device locale; a new formatter is built on every recomposition.
            val dateText = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(document.document.createdAt))
            Text("$dateText · ${document.pages.size} Seite(n)", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 16.sp)
            // Each tag gets a "#" prefix; when the list is empty, no FlowRow is emitted at all.
            val tags = document.tags.map { "#${it.tag}" }
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The chips are disabled and their onClick is empty, so they only display
                    // tags.
                    tags.forEach { tag -> AssistChip(onClick = {}, enabled = false, label = { Text(tag) }) }
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
            // Defaults: every page id is selected, the mode is "all", and customPagesText lists
            // 1..n in orderIndex order, so three pages give "1,2,3". The orientation comes from
            // the first page's image, and "pdf" is set last. With no pages the selection is empty,
            // the text is "" and the orientation keeps its previous value.
            Button(
                modifier = Modifier.width(116.dp).height(36.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                onClick = {
                    selectedPageIds.value = document.pages.sortedBy { it.orderIndex }.map { it.id }.toSet()
                    pageSelectionMode.value = "all"
                    customPagesText.value = document.pages.sortedBy { it.orderIndex }.indices.joinToString(",") { (it + 1).toString() }
                    document.pages.sortedBy { it.orderIndex }.firstOrNull()?.let { firstPage ->
                        selectedOrientation.value = detectPageOrientation(firstPage.filePath)
                    }
                    formatDialogAction.value = "pdf"
                }
            ) { Text("PDF exportieren") }
            // Printing goes through printDocument, which can stop early with a message instead of
            // filling the defaults.
            OutlinedButton(
                modifier = Modifier.width(116.dp).height(36.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                onClick = {
                    printDocument(
                        context = context,
                        document = document,
                        message = message,
                        selectedPageIds = selectedPageIds,
                        pageSelectionMode = pageSelectionMode,
                        customPagesText = customPagesText,
                        selectedOrientation = selectedOrientation,
                        formatDialogAction = formatDialogAction
                    )
                }
            ) { Text("Drucken") }
        }
    }
}

// Printing needs an Activity; otherwise only a message is shown.
private fun printDocument(
    context: Context,
    document: DocumentWithDetails,
    message: MutableState<String?>,
    selectedPageIds: MutableState<Set<Long>>,
    pageSelectionMode: MutableState<String>,
    customPagesText: MutableState<String>,
    selectedOrientation: MutableState<PdfOrientation>,
    formatDialogAction: MutableState<String?>
) {
    // The safe cast gives null for any Context that is not itself an Activity, such as an
    // application context or a wrapper, and then none of the selection state is touched.
    val activity = context as? Activity
    if (activity == null) {
        message.value = "Drucken nicht verfügbar"
        return
    }
    // These steps match the PDF button's defaults, so the print flow starts from the same
    // full-document selection.
    selectedPageIds.value = document.pages.sortedBy { it.orderIndex }.map { it.id }.toSet()
    pageSelectionMode.value = "all"
    // Numbers are 1-based positions in the sorted list, not orderIndex values, so gaps in
    // orderIndex still give a continuous "1,2,…".
    customPagesText.value = document.pages.sortedBy { it.orderIndex }.indices.joinToString(",") { (it + 1).toString() }
    // Only the first page in order decides the orientation; an empty page list leaves it
    // unchanged.
    document.pages.sortedBy { it.orderIndex }.firstOrNull()?.let { firstPage ->
        selectedOrientation.value = detectPageOrientation(firstPage.filePath)
    }
    // The only difference from the PDF path is this action value.
    formatDialogAction.value = "print"
}

/**
 * Callbacks take page ids, not entities; pageToDelete is the only state here that receives the
 * whole PageEntity.
 */
@Composable
internal fun ColumnScope.PageCardContent(
    page: PageEntity,
    context: Context,
    onPageClick: (Long) -> Unit,
    sortedPages: List<PageEntity>,
    dragHandleModifier: Modifier,
    onEditPage: (Long) -> Unit,
    onRecognizePage: (Long, (Result<String>) -> Unit) -> Unit,
    isDragging: Boolean,
    ocrTextDialog: MutableState<String?>,
    ocrBusyPageId: MutableState<Long?>,
    message: MutableState<String?>,
    pageToDelete: MutableState<PageEntity?>
) {
    // IntrinsicSize.Min makes the row as tall as its tallest child, the label plus the 190dp
    // image, which gives the right column's fillMaxHeight a bounded height to spread its buttons
    // over.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 0.7/0.3 weights split the width left after the 8dp spacer and the 10dp padding.
        Column(
            modifier = Modifier.weight(0.7f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // orderIndex is shown 1-based, so index 0 is labelled "Seite 1".
            Text(
                text = "Seite ${page.orderIndex + 1}",
                modifier = Modifier.padding(start = 2.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )

            // With both Coil caches disabled, each load reads the file at filePath again, so an
            // image rewritten at the same path shows its current content rather than a cached
            // bitmap.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(File(page.filePath))
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .diskCachePolicy(CachePolicy.DISABLED)
                    .build(),
                contentDescription = "Seite ${page.orderIndex + 1}",
                modifier = Modifier
                    .height(190.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClick = remember(onPageClick, page) { { onPageClick(page.id) } }),
                alignment = Alignment.CenterStart,
                contentScale = ContentScale.Fit
            )
        }

        Spacer(Modifier.width(8.dp))

        // SpaceEvenly spreads three or four buttons over the image-driven height, depending on
        // whether the drag handle is shown.
        Column(
            modifier = Modifier
                .weight(0.3f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Drag Handle - Only show if there are more than 1 page
            if (sortedPages.size > 1) {
                // The caller's dragHandleModifier starts the chain, so anything it attaches covers
                // the 40dp rounded box.
                Box(
                    modifier = dragHandleModifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.secondaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    // The tint turns primary while isDragging is true, as feedback during a
                    // reorder.
                    Icon(
                        Icons.Default.DragHandle,
                        contentDescription = "Seite verschieben",
                        modifier = Modifier.size(24.dp),
                        tint = if (isDragging) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSecondaryContainer
                    )
                }
            }

            // remember keyed on onEditPage and page gives a new lambda only when one of them
            // changes, so it never calls the callback with a stale page id.
            FilledTonalIconButton(
                onClick = remember(onEditPage, page) { { onEditPage(page.id) } },
                modifier = Modifier.size(40.dp)
            ) { Icon(Icons.Default.Edit, null) }

            // Existing OCR text is shown directly; otherwise recognition is started
            val hasExistingOcr = !page.ocrText.isNullOrBlank()
            // Null and whitespace-only ocrText both count as missing, so a blank result offers
            // recognition again instead of opening an empty dialog.
            if (hasExistingOcr) {
                FilledTonalIconButton(
                    onClick = remember(page) { { ocrTextDialog.value = page.ocrText ?: "" } },
                    modifier = Modifier.size(40.dp),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Icon(Icons.Default.Description, null)
                }
            } else {
                // This lambda is keyed on page and onRecognizePage; it writes to ocrBusyPageId,
                // ocrTextDialog and message, which are captured as state holders.
                FilledTonalIconButton(
                    onClick = remember(page, onRecognizePage) {
                        {
                            // The busy id is set before the call, so this page's button disables
                            // and shows the spinner at once, even if the result arrives
                            // asynchronously.
                            ocrBusyPageId.value = page.id
                            // The callback clears the busy id to null, whichever page it holds at
                            // that moment, before reporting the result.
                            onRecognizePage(page.id) { result ->
                                ocrBusyPageId.value = null
                                // On success the recognized text goes to the dialog state; on
                                // failure the exception's message, which may be null, goes to the
                                // shared message state.
                                result.onSuccess { ocrTextDialog.value = it }
                                    .onFailure { message.value = it.message }
                            }
                        }
                    },
                    modifier = Modifier.size(40.dp), enabled = ocrBusyPageId.value != page.id
                ) {
                    // This uses the same comparison as enabled, so the spinner appears exactly
                    // when the button is disabled.
                    if (ocrBusyPageId.value == page.id) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Description, null)
                    }
                }
            }

            // The click only records the page in pageToDelete; nothing is deleted in this
            // composable.
            FilledTonalIconButton(
                onClick = remember(page) {
                    { pageToDelete.value = page }
                },
                modifier = Modifier.size(40.dp),
                colors = IconButtonDefaults.filledTonalIconButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) { Icon(Icons.Default.Delete, null) }
        }
    }
}
