/*
 * Collects what is needed to save a multi-page scan: a card lists each page with rotate, retake
 * and delete buttons, followed by a document name field, a register dropdown, a comma-separated
 * tags field and a save button. Page URIs and registers arrive as parameters, and every action
 * goes back to the caller through the callbacks, keyed by page index or register id. The screen
 * itself keeps only form text, the current selection and dialog state in remembered Compose state.
 * A page is deleted only after a confirmation dialog, and saving needs a selected register and at
 * least one page.
 */
package com.selvotix.officedigitizer.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.selvotix.officedigitizer.data.model.RegisterEntity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaveScanScreen(
    pageUris: List<Uri>,
    registers: List<RegisterEntity>,
    onBack: () -> Unit,
    onRotatePage: (Int) -> Unit,
    onDeletePage: (Int) -> Unit,
    onRetakePage: (Int) -> Unit,
    onSave: (String, Long, List<String>) -> Unit
) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current

    var documentName by remember { mutableStateOf("") }
    var tagsText by remember { mutableStateOf("") }

    var registerMenuOpen by remember { mutableStateOf(false) }
    // Keyed on registers, so each new list resets the selection to its first entry's id and drops
    // any earlier pick. An empty list gives null, which disables the save button.
    var selectedRegisterId by remember(registers) { mutableStateOf(registers.firstOrNull()?.id) }
    // Holds the index of the page waiting for delete confirmation. A non-null value shows the
    // dialog further down, and null hides it.
    var pendingDeleteIndex by remember { mutableStateOf<Int?>(null) }

    // When this holds text, a dialog shows that text with a copy-to-clipboard button.
    var ocrDialogText by remember { mutableStateOf<String?>(null) }
    var ocrBusyIndex by remember { mutableStateOf<Int?>(null) }
    var ocrSnack by remember { mutableStateOf<String?>(null) }

    // If the id is null or no longer matches any register in the list, the field shows the
    // fallback prompt instead of a name.
    val selectedName = registers.firstOrNull { it.id == selectedRegisterId }?.name ?: "Rubrik w\u00e4hlen"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        val scroll = rememberScrollState()

        // Modifier order matters here: the Scaffold padding keeps content below the top bar,
        // imePadding lifts it above the keyboard, and the final 16dp padding sits inside the
        // scrolled area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(scroll)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Seitenübersicht
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                )
            ) {
                // Callbacks receive positions in pageUris as of this composition, and the label
                // adds one, so index 0 is shown as "Seite 1".
                pageUris.forEachIndexed { idx, uri ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Seite ${idx + 1}")
                        Button(onClick = { onRotatePage(idx) }) { Text("") }
                        Button(onClick = { onRetakePage(idx) }) { Text("") }
                        // Delete does not call onDeletePage directly. It only records the index so
                        // the confirmation dialog can appear.
                        Button(onClick = { pendingDeleteIndex = idx }) { Text("") }
                    }
                }
            }

            OutlinedTextField(
                value = documentName,
                onValueChange = { documentName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("") },
                placeholder = { Text("") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )

            ExposedDropdownMenuBox(
                expanded = registerMenuOpen,
                onExpandedChange = { registerMenuOpen = !registerMenuOpen }
            ) {
                // A display-only field: typed input is ignored, and the selection changes only
                // through the menu items. menuAnchor positions the menu against this field.
                OutlinedTextField(
                    value = selectedName,
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = registerMenuOpen) }
                )
                ExposedDropdownMenu(
                    expanded = registerMenuOpen,
                    onDismissRequest = { registerMenuOpen = false }
                ) {
                    registers.forEach { reg ->
                        DropdownMenuItem(
                            text = { Text(reg.name) },
                            onClick = {
                                selectedRegisterId = reg.id
                                registerMenuOpen = false
                            }
                        )
                    }
                }
            }

            OutlinedTextField(
                value = tagsText,
                onValueChange = { tagsText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("") },
                placeholder = { Text("") },
                shape = RoundedCornerShape(14.dp)
            )

            Spacer(Modifier.height(8.dp))

            // With no register selected, the click does nothing, and the enabled flag also blocks
            // it then.
            Button(
                onClick = {
                    selectedRegisterId?.let { rid ->
                        val tags = tagsText.split(",")
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                        // The document name is passed exactly as typed, untrimmed and possibly
                        // empty.
                        onSave(documentName, rid, tags)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = selectedRegisterId != null && pageUris.isNotEmpty(),
                shape = RoundedCornerShape(16.dp)
            ) {
                Text("")
            }
        }

        // Drawn after the Column, so the dialog overlays the form. Confirming passes the stored
        // index to onDeletePage and then clears it, while cancelling or dismissing only clears it
        // and leaves the pages unchanged.
        pendingDeleteIndex?.let { idx ->
            AlertDialog(
                onDismissRequest = { pendingDeleteIndex = null },
                confirmButton = {
                    Button(onClick = {
                        onDeletePage(idx)
                        pendingDeleteIndex = null
                    }) { Text("") }
                },
                dismissButton = {
                    Button(onClick = { pendingDeleteIndex = null }) { Text("") }
                },
                title = { Text("") },
                text = { Text("Seite ${idx + 1}") }
            )
        }

        ocrDialogText?.let { t ->
            AlertDialog(
                onDismissRequest = { ocrDialogText = null },
                confirmButton = {
                    Button(onClick = { clipboard.setText(AnnotatedString(t)) }) { Text("") }
                },
                dismissButton = {
                    Button(onClick = { ocrDialogText = null }) { Text("") }
                },
                title = { Text("") },
                text = { Text(t) }
            )
        }

        // A plain message dialog whose one button and outside dismissal both clear ocrSnack, which
        // hides it.
        ocrSnack?.let { msg ->
            AlertDialog(
                onDismissRequest = { ocrSnack = null },
                confirmButton = { Button(onClick = { ocrSnack = null }) { Text("") } },
                title = { Text("") },
                text = { Text(msg) }
            )
        }
    }
}
