package com.selvotix.officedigitizer.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvotix.officedigitizer.data.model.DocumentWithDetails
import com.selvotix.officedigitizer.data.model.PageEntity
import com.selvotix.officedigitizer.data.model.RegisterEntity
import com.selvotix.officedigitizer.data.repository.PdfExportOptions
import com.selvotix.officedigitizer.data.repository.PdfOrientation
import com.selvotix.officedigitizer.data.repository.PdfPageSize

// SKELETON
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
}

@Composable
internal fun PageSizeButtonContent(selectedPageSize: MutableState<PdfPageSize>) {
}

@Composable
internal fun ColumnScope.PageSizeMenuContent(selectedPageSize: MutableState<PdfPageSize>, formatMenuExpanded: MutableState<Boolean>) {
}

@Composable
internal fun PreviewContent(previewPage: PageEntity?, context: Context, isLandscape: Boolean, paperRatio: Float, fitToPage: MutableState<Boolean>) {
}

internal fun parsePageSelection(allPages: List<PageEntity>, pageSelectionMode: MutableState<String>, customPagesText: MutableState<String>): Set<Long> = TODO()

@Composable
internal fun ExportButtonLabel(action: String) {
}

internal fun detectPageOrientation(filePath: String): PdfOrientation = TODO()

@Composable
internal fun ExpandedTrailingIcon(expanded: Boolean) {
}

@Composable
internal fun ColumnScope.RegisterMenuItems(registers: List<RegisterEntity>, selectedRegister: MutableState<Long>, expanded: MutableState<Boolean>) {
}
