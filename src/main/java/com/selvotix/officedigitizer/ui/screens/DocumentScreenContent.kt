/*
 * Builds the export/print dialog body, where the user picks paper size, orientation, fit-to-page
 * and a page range and then either exports a PDF or starts printing. All selections live in
 * MutableState holders owned by the caller, so this class only reads and writes them and the
 * caller sees each change. A vertical swipe on the preview moves previewPageIndex, but the preview
 * itself is drawn from the previewPage and paperRatio the caller passes in. The confirm button
 * parses the page choice, packs it into PdfExportOptions, closes the dialog and then hands the
 * options to onExportPdf or onPrint.
 */
package com.selvotix.officedigitizer.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.repository.PdfExportOptions
import com.selvotix.officedigitizer.data.repository.PdfOrientation
import com.selvotix.officedigitizer.data.repository.PdfPageSize
import kotlin.math.abs

/**
 * Holds no state of its own: every MutableState is shared with the caller, and action chooses
 * between the PDF branch ("pdf") and the print branch (any other value).
 */
internal class DocumentScreenContent(
	private val action: String,
	private val allPages: List<PageEntity>,
	private val formatMenuExpanded: MutableState<Boolean>,
	private val selectedPageSize: MutableState<PdfPageSize>,
	private val selectedOrientation: MutableState<PdfOrientation>,
	private val paperRatio: Float,
	private val previewPageIndex: MutableIntState,
	private val previewPage: PageEntity?,
	private val context: Context,
	private val isLandscape: Boolean,
	private val fitToPage: MutableState<Boolean>,
	private val pageSelectionMode: MutableState<String>,
	private val selectedPageIds: MutableState<Set<Long>>,
	private val customPagesText: MutableState<String>,
	private val document: DocumentWithDetails?,
	private val onExportPdf: (DocumentWithDetails, PdfExportOptions, (Result<Uri>) -> Unit) -> Unit,
	private val onPrint: (Activity, DocumentWithDetails, PdfExportOptions, (Result<Unit>) -> Unit) -> Unit,
	private val formatDialogAction: MutableState<String?>,
	private val message: MutableState<String?>
) {
	/**
	 * As an operator, invoke lets a caller render the content by calling the instance like a
	 * composable function.
	 */
	@Composable
	operator fun invoke() {
		// Scrolls vertically so the whole form stays reachable on short screens.
		Column(
			modifier = Modifier
				.padding(16.dp)
				.verticalScroll(rememberScrollState()),
			verticalArrangement = Arrangement.spacedBy(8.dp),
			horizontalAlignment = Alignment.Start
		) {
			Text(if (action == "pdf") "PDF exportieren" else "Drucken", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
			
			// Top Row: Format/Orientation links, Preview rechts
			Row(
				horizontalArrangement = Arrangement.spacedBy(12.dp),
				verticalAlignment = Alignment.Top
			) {
				// Links: Papierformat und Ausrichtung
				Column(
					modifier = Modifier.weight(1f),
					verticalArrangement = Arrangement.spacedBy(8.dp),
					horizontalAlignment = Alignment.Start
				) {
					Text("Papierformat", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium.copy(fontSize = 14.sp))
					Box(contentAlignment = Alignment.TopStart) {
						// Only opens the menu; the menu content decides when to close it again.
						OutlinedButton(
							onClick = { formatMenuExpanded.value = true },
							modifier = Modifier.width(150.dp),
							shape = RoundedCornerShape(12.dp),
							contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
						) {
							PageSizeButtonContent(selectedPageSize)
						}
						DropdownMenu(expanded = formatMenuExpanded.value, onDismissRequest = { formatMenuExpanded.value = false }) {
							PageSizeMenuContent(selectedPageSize, formatMenuExpanded)
						}
					}
					Text("Ausrichtung", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium.copy(fontSize = 14.sp))
					Row(
						horizontalArrangement = Arrangement.spacedBy(6.dp),
						verticalAlignment = Alignment.Top
					) {
						FilterChip(
							selected = selectedOrientation.value == PdfOrientation.PORTRAIT,
							onClick = { selectedOrientation.value = PdfOrientation.PORTRAIT },
							label = { Text(portraitChipLabel) }
						)
						FilterChip(
							selected = selectedOrientation.value == PdfOrientation.LANDSCAPE,
							onClick = { selectedOrientation.value = PdfOrientation.LANDSCAPE },
							label = { Text(landscapeChipLabel) }
						)
					}
				}
				
				// Rechts: Vorschau
				Column(
					horizontalAlignment = Alignment.CenterHorizontally,
					verticalArrangement = Arrangement.spacedBy(4.dp)
				) {
					Text(
						if (allPages.isNotEmpty()) "Vorschau ${previewPageIndex.intValue + 1}/${allPages.size}" else "Vorschau",
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						style = MaterialTheme.typography.labelSmall
					)
					// Running drag totals are remembered across recompositions for the length of a
					// gesture.
					var previewDragX by remember { mutableFloatStateOf(0f) }
					var previewDragY by remember { mutableFloatStateOf(0f) }
					// The height is fixed at 160dp, so the preview width follows paperRatio; a
					// ratio of 0.5, for example, gives an 80dp-wide preview.
					Surface(
						modifier = Modifier
							.height(160.dp)
							.aspectRatio(paperRatio)
							.pointerInput(allPages.size) {
								detectDragGestures(
									onDragEnd = {
										if (abs(previewDragY) > abs(previewDragX) && abs(previewDragY) > 40f) {
											// An upward swipe (negative Y) moves to the next page.
											// With 3 pages and the index at 2, index 3 is clamped
											// back to 2. With no pages, lastIndex is -1 and is
											// raised to 0, so the index stays 0.
											if (previewDragY < 0) previewPageIndex.intValue = (previewPageIndex.intValue + 1).coerceIn(0, allPages.lastIndex.coerceAtLeast(0))
											// A downward swipe moves to the previous page, and the
											// lower bound of 0 keeps the first page from going
											// negative.
											if (previewDragY > 0) previewPageIndex.intValue = (previewPageIndex.intValue - 1).coerceIn(0, allPages.lastIndex.coerceAtLeast(0))
										}
										previewDragX = 0f
										previewDragY = 0f
									},
									onDragCancel = {
										previewDragX = 0f
										previewDragY = 0f
									},
									onDrag = { _, dragAmount ->
										previewDragX += dragAmount.x
										previewDragY += dragAmount.y
									}
								)
							},
						shape = RoundedCornerShape(8.dp),
						color = Color.White,
						tonalElevation = 1.dp,
						shadowElevation = 1.dp
					) {
						// fitToPage is passed in so the preview follows the switch below.
						PreviewContent(previewPage, context, isLandscape, paperRatio, fitToPage)
					}
				}
			}
			Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
				Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
					Text("Größe auf Ausgabeformat", style = MaterialTheme.typography.bodySmall.copy(fontSize = 14.sp))
				}
				// The same value goes into PdfExportOptions when the user confirms.
				Switch(checked = fitToPage.value, onCheckedChange = { fitToPage.value = it })
			}
			Text("Seitenwahl (${allPages.size})", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium.copy(fontSize = 14.sp))
			Row(
				horizontalArrangement = Arrangement.spacedBy(6.dp),
				verticalAlignment = Alignment.CenterVertically
			) {
				// Choosing "all" also overwrites selectedPageIds with every page id; choosing
				// "custom" leaves the current ids until confirm.
				FilterChip(
					selected = pageSelectionMode.value == "all",
					onClick = {
						pageSelectionMode.value = "all"
						selectedPageIds.value = allPages.map { it.id }.toSet()
					},
					label = { Text(allPagesChipLabel) }
				)
				FilterChip(selected = pageSelectionMode.value == "custom", onClick = { pageSelectionMode.value = "custom" }, label = { Text(customPagesChipLabel) })
			}
			
			// The range field appears only in custom mode, but its text is kept in customPagesText
			// even when the field is hidden.
			if (pageSelectionMode.value == "custom") {
				OutlinedTextField(
					value = customPagesText.value,
					onValueChange = { customPagesText.value = it },
					modifier = Modifier.fillMaxWidth(),
					label = { Text(customPagesLabel) },
					placeholder = { Text(customPagesPlaceholder) },
					shape = RoundedCornerShape(12.dp),
					singleLine = true
				)
			}
			
			Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), verticalAlignment = Alignment.Top) {
				// Clearing formatDialogAction closes the dialog without exporting.
				TextButton(onClick = { formatDialogAction.value = null }, content = { Text(cancelButtonLabel) })
				// Does nothing if no document is loaded. The page choice is parsed from the mode
				// and text, and an empty result only sets an error message while the dialog stays
				// open.
				Button(onClick = {
					val currentDoc = document ?: return@Button
					val chosenIds = parsePageSelection(allPages, pageSelectionMode, customPagesText)
					if (chosenIds.isEmpty()) { message.value = "Bitte mindestens eine gültige Seite auswählen."; return@Button }
					selectedPageIds.value = chosenIds
					val options = PdfExportOptions(
						selectedPageSize.value,
						selectedOrientation.value,
						fitToPage.value,
						chosenIds
					)
					formatDialogAction.value = null
					if (action == "pdf") onExportPdf(currentDoc, options) { res ->
						res.onSuccess { uri -> val share = Intent(Intent.ACTION_SEND).apply { type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }; context.startActivity(Intent.createChooser(share, "PDF exportieren/teilen")) }
						// A failure with no exception message falls back to a fixed text.
						res.exceptionOrNull()?.let { message.value = it.message ?: "Export fehlgeschlagen" }
					} else {
						// Printing needs an Activity, so a non-Activity context only shows an
						// unavailable message.
						val activity = context as? Activity
						if (activity == null) {
							message.value = "Drucken nicht verfügbar"
						} else {
							// A successful print result is ignored; only a failure writes a
							// message.
							onPrint(activity, currentDoc, options) { res -> res.exceptionOrNull()?.let { message.value = it.message ?: "Druck fehlgeschlagen" } }
						} }
				}) { ExportButtonLabel(action) }
			}
		}
	}
}

/**
 * Labels / Texte
 */
internal val portraitChipLabel = "Hochformat"
internal val landscapeChipLabel = "Querformat"
internal val allPagesChipLabel = "Alle Seiten"
internal val customPagesChipLabel = "Ausgewählte Seiten"
internal val customPagesLabel = "Ausgewählte Seiten"
/**
 * The placeholder shows the comma-separated numbers and ranges users are expected to type in
 * custom mode.
 */
internal val customPagesPlaceholder = "z.B. 1-3,5,7-9"
/**
 * This label is used by the button that only clears formatDialogAction.
 */
internal val cancelButtonLabel = "Abbrechen"
