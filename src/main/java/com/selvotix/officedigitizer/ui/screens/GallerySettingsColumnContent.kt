/*
 * Shows a gallery section whose switch asks the caller to store a new visibility choice and then
 * shows the outcome. The switch never flips by itself. It sets the shared busy flag, then passes
 * the wanted value and a completion callback to onGalleryVisibleChange. Only a successful result
 * writes the new value.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card content for the gallery visibility setting; the state is owned by SettingsScreen.
@Composable
internal fun ColumnScope.GallerySettingsColumnContent(
    onGalleryVisibleChange: (Boolean, (Result<Unit>) -> Unit) -> Unit,
    galleryVisibleState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
) {
    // Delegating to the passed-in MutableState objects means reads here trigger recomposition and
    // writes land in the caller's state.
    var galleryVisible by galleryVisibleState
    var busy by busyState
    var message by messageState

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The null content description marks the icon as decorative; the title text beside it
            // carries the meaning.
            Icon(Icons.Default.PhotoLibrary, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text("Galerie", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1f gives the label column all width left over, which keeps the switch at the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text("Scans in Galerie anzeigen", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Standardmäßig aus. Bei „Aus“ werden exportierte Scans per .nomedia vor der Galerie verborgen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Busy stays true, keeping the switch disabled, until the callback runs. Example: with
            // galleryVisible false, a tap passes true. Success sets galleryVisible to true with
            // the visible-text message. Failure leaves galleryVisible false and shows the error
            // text.
            Switch(
                checked = galleryVisible,
                onCheckedChange = { desired ->
                    busy = true
                    onGalleryVisibleChange(desired) { result ->
                        busy = false
                        if (result.isSuccess) {
                            galleryVisible = desired
                            message = if (desired) "Scans können in der Galerie angezeigt werden." else "Scans werden in der Galerie ausgeblendet."
                        }
                        // Runs only for a failed Result. When the exception has no message, the
                        // fixed fallback text is shown instead.
                        result.exceptionOrNull()?.let { message = it.message ?: "Einstellung konnte nicht gespeichert werden." }
                    }
                },
                enabled = !busy,
            )
        }
    }
}
