/*
 * Shows a document's favourite state as a star icon, filled when the document's isFavorite flag is
 * true and outlined otherwise.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.selvotix.officedigitizer.data.model.DocumentWithDetails

@Composable
internal fun FavoriteStarIcon(doc: DocumentWithDetails) {
    // Both states share one contentDescription; only the shape and the tint change.
    Icon(
        imageVector = if (doc.document.isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
        contentDescription = "Favorit",
        tint = if (doc.document.isFavorite) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
