/*
 * Draws one document card row: a text column plus a trailing control chosen by reorderMode. With
 * reordering off, tapping the column reports the document id and a star button toggles the
 * favourite flag. With it on, the column ignores taps and a drag handle carrying the caller's
 * dragHandleModifier replaces the star.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvotix.officedigitizer.data.model.DocumentWithDetails

@Composable
internal fun ColumnScope.DocumentCardContent(
    onDocumentClick: (Long) -> Unit,
    details: DocumentWithDetails,
    isDragging: Boolean,
    dragHandleModifier: Modifier,
    onToggleFavorite: (Long, Boolean) -> Unit,
    reorderMode: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows only open the document while reordering is off
        val rowModifier = if (!reorderMode.value) {
            // Keyed on the callback and details, so the same click lambda is kept across
            // recompositions until either changes.
            Modifier.clickable(onClick = remember(onDocumentClick, details) { { onDocumentClick(details.document.id) } })
        } else {
            Modifier
        }
        // Padding comes before the clickable, so the 8dp end gap is not part of the tap area.
        Column(modifier = Modifier.weight(1f).padding(end = 8.dp).then(rowModifier)) {
            DocumentRowContent(details)
        }
        if (reorderMode.value) {
            Icon(
                imageVector = Icons.Default.DragHandle,
                contentDescription = "Dokument verschieben",
                modifier = dragHandleModifier.size(40.dp).padding(8.dp),
                tint = if (isDragging) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            )
        } else {
            // New details carrying a flipped isFavorite give a new instance, so the next tap sends
            // the updated negation.
            val onToggle = remember(onToggleFavorite, details) { ToggleFavoriteClick(onToggleFavorite, details) }
            IconButton(onClick = onToggle) {
                FavoriteStarIcon(details)
            }
        }
    }
}
