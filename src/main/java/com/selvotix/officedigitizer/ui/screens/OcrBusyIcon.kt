/*
 * Shows a 24dp text-fields icon for a page, and a progress spinner of the same size while this
 * page's id is the one held in ocrBusyPageId.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvotix.officedigitizer.data.model.PageEntity

@Composable
internal fun OcrBusyIcon(page: PageEntity, ocrBusyPageId: MutableState<Long?>) {
    // The state holds a single id, so at most one page shows the spinner; null means none does.
    val isBusy = ocrBusyPageId.value == page.id
    if (!isBusy) {
        Icon(Icons.Default.TextFields, contentDescription = "OCR", modifier = Modifier.size(24.dp))
    } else {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}
