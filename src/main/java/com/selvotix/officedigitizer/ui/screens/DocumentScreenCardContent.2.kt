package com.selvotix.officedigitizer.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.selvotix.officedigitizer.data.model.PageEntity
import java.io.File
import kotlin.Result
import kotlin.text.isNullOrBlank

@Composable
private fun ColumnScope.DocumentScreenCardContent(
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
    // IntrinsicSize.Min gives the row a definite height, so the right column's fillMaxHeight and
    // SpaceEvenly spread the buttons over the image column's height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 0.7 and 0.3 weights split the width left after the 8 dp spacer.
        Column(
            modifier = Modifier.weight(0.7f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // orderIndex is zero-based, so index 0 is labelled "Seite 1".
            Text(
                text = "Seite ${page.orderIndex + 1}",
                modifier = Modifier.padding(start = 2.dp, bottom = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )

            // Both caches are disabled, so every load reads the file at page.filePath. A file
            // rewritten at the same path then shows its current content rather than an earlier
            // decoded image.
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

        Column(
            modifier = Modifier
                .weight(0.3f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Drag Handle - Only show if there are more than 1 page
            if (sortedPages.size > 1) {
                Box(
                    modifier = dragHandleModifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.secondaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.DragHandle,
                        contentDescription = "Seite verschieben",
                        modifier = Modifier.size(24.dp),
                        tint = if (isDragging) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSecondaryContainer
                    )
                }
            }

            FilledTonalIconButton(
                onClick = remember(onEditPage, page) { { onEditPage(page.id) } },
                modifier = Modifier.size(40.dp)
            ) { Icon(Icons.Default.Edit, null) }

            // Existing OCR text is shown directly; otherwise recognition is started
            val hasExistingOcr = !page.ocrText.isNullOrBlank()
            // Blank text counts as no text, so a page whose ocrText is empty or whitespace offers
            // recognition instead of the dialog.
            if (hasExistingOcr) {
                FilledTonalIconButton(
                    onClick = remember(page) { { ocrTextDialog.value = page.ocrText ?: "" } },
                    modifier = Modifier.size(40.dp),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Icon(Icons.Default.Description, null)
                }
            } else {
                FilledTonalIconButton(
                    onClick = remember(page, onRecognizePage) {
                        {
                            // The busy id is set before the request starts and cleared in the
                            // callback on both success and failure. While it matches this page,
                            // the button is disabled and shows a spinner. Only one id is held, so
                            // starting recognition on another page replaces it.
                            ocrBusyPageId.value = page.id
                            onRecognizePage(page.id) { result ->
                                ocrBusyPageId.value = null
                                // A successful result opens the text dialog. On failure, the
                                // throwable's message goes to the message state and may be null.
                                result.onSuccess { ocrTextDialog.value = it }
                                    .onFailure { message.value = it.message }
                            }
                        }
                    },
                    modifier = Modifier.size(40.dp), enabled = ocrBusyPageId.value != page.id
                ) {
                    if (ocrBusyPageId.value == page.id) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Description, null)
                    }
                }
            }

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
