package com.selvotix.officedigitizer.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.repository.PdfOrientation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.DocumentScreenCardContent(
    document: DocumentWithDetails,
    context: Context,
    selectedPageIds: MutableState<Set<Long>>,
    pageSelectionMode: MutableState<String>,
    customPagesText: MutableState<String>,
    selectedOrientation: MutableState<PdfOrientation>,
    formatDialogAction: MutableState<String>,
    message: MutableState<String>
) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives this column whatever width the fixed-size button column leaves.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(document.document.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // createdAt is read as epoch milliseconds; the month and day order is fixed, and only
            // locale-specific digits can differ.
            val dateText = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(document.document.createdAt))
            Text("$dateText · ${document.pages.size} Seite(n)", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 16.sp)
            val tags = document.tags.map { "#${it.tag}" }
            // The tag row is left out entirely when there are no tags.
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Chips are disabled with an empty click handler, so they only display tags.
                    tags.forEach { tag -> AssistChip(onClick = {}, enabled = false, label = { Text(tag) }) }
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
            // Both buttons share a fixed 116dp by 36dp size so they line up in the end-aligned
            // column.
            Button(
                modifier = Modifier.width(116.dp).height(36.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                onClick = {
                    selectedPageIds.value = document.pages.sortedBy { it.pageIndex }.map { it.id }.toSet()
                    pageSelectionMode.value = "all"
                    customPagesText.value = document.pages.sortedBy { it.pageIndex }.indices.joinToString(",") { (it + 1).toString() }
                    document.pages.sortedBy { it.pageIndex }.firstOrNull()?.let { firstPage ->
                        selectedOrientation.value = detectPageOrientation(firstPage.filePath)
                    }
                    formatDialogAction.value = "pdf"
                }
            ) { Text("PDF exportieren") }
            OutlinedButton(
                modifier = Modifier.width(116.dp).height(36.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 6.dp),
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
    message: MutableState<String>,
    selectedPageIds: MutableState<Set<Long>>,
    pageSelectionMode: MutableState<String>,
    customPagesText: MutableState<String>,
    selectedOrientation: MutableState<PdfOrientation>,
    formatDialogAction: MutableState<String>
) {
    // A Context that only wraps an Activity is not unwrapped, so it also fails this cast.
    val activity = context as? Activity
    if (activity == null) {
        // Returns before any dialog state is touched, so the page selection and orientation keep
        // their earlier values.
        message.value = "Drucken nicht verfügbar"
        return
    }
    // Same pre-fill as the export button; only the dialog action differs.
    selectedPageIds.value = document.pages.sortedBy { it.pageIndex }.map { it.id }.toSet()
    pageSelectionMode.value = "all"
    customPagesText.value = document.pages.sortedBy { it.pageIndex }.indices.joinToString(",") { (it + 1).toString() }
    document.pages.sortedBy { it.pageIndex }.firstOrNull()?.let { firstPage ->
        selectedOrientation.value = detectPageOrientation(firstPage.filePath)
    }
    formatDialogAction.value = "print"
}
