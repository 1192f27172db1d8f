/*
 * Renders a row of four toggle buttons that all write the shared selectedTool state. The
 * brightness, contrast and gamma buttons switch their tool on or off. Leaving crop mode through
 * one of these drops cropSnapshot without restoring it. The crop button saves the four crop bounds
 * into cropSnapshot on entry. A second press writes them back and clears both states.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Tonality
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Tool-Row: drei Bild-Tools + Crop-Modus-Button ─────────────────────────────

@Composable
internal fun ToolRowContent(
    selectedTool:  MutableState<EditTool?>,
    cropSnapshot:  MutableState<FloatArray?>,
    cropLeft:      MutableFloatState,
    cropTop:       MutableFloatState,
    cropRight:     MutableFloatState,
    cropBottom:    MutableFloatState
) {
    // SpaceEvenly spreads the four buttons across the full width with equal gaps.
    Row(
        modifier               = Modifier.fillMaxWidth()
            .padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 10.dp),
        horizontalArrangement  = Arrangement.SpaceEvenly,
        verticalAlignment      = Alignment.CenterVertically
    ) {
        ToolButton(
            label    = "Helligkeit",
            icon     = Icons.Default.Brightness6,
            selected = selectedTool.value == EditTool.BRIGHTNESS
        ) {
            // Switching from crop to a tone tool discards the snapshot without restoring it, so
            // crop changes made in crop mode are kept. Only the crop button itself puts the saved
            // bounds back.
            if (selectedTool.value == EditTool.CROP) cropSnapshot.value = null
            // Pressing the active tool again deselects it, for example BRIGHTNESS becomes null.
            // From any other state, including CROP, the press selects BRIGHTNESS.
            selectedTool.value = if (selectedTool.value == EditTool.BRIGHTNESS) null else EditTool.BRIGHTNESS
        }
        ToolButton(
            label    = "Kontrast",
            icon     = Icons.Default.Contrast,
            selected = selectedTool.value == EditTool.CONTRAST
        ) {
            if (selectedTool.value == EditTool.CROP) cropSnapshot.value = null
            selectedTool.value = if (selectedTool.value == EditTool.CONTRAST) null else EditTool.CONTRAST
        }
        ToolButton(
            label    = "Gamma",
            icon     = Icons.Default.Tonality,
            selected = selectedTool.value == EditTool.GAMMA
        ) {
            if (selectedTool.value == EditTool.CROP) cropSnapshot.value = null
            selectedTool.value = if (selectedTool.value == EditTool.GAMMA) null else EditTool.GAMMA
        }
        ToolButton(
            label    = "Zuschneiden",
            icon     = Icons.Default.Crop,
            selected = selectedTool.value == EditTool.CROP
        ) {
            // A second press while cropping cancels. The bounds saved on entry are written back,
            // undoing crop changes made since. If the snapshot is null, the bounds are left as
            // they are.
            if (selectedTool.value == EditTool.CROP) {
                // Abbrechen → Original-Crop wiederherstellen
                cropSnapshot.value?.let { s ->
                    cropLeft.floatValue   = s[0]
                    cropTop.floatValue    = s[1]
                    cropRight.floatValue  = s[2]
                    cropBottom.floatValue = s[3]
                }
                // Clearing both states means the next crop press takes the else branch and saves a
                // fresh snapshot from the then-current bounds.
                cropSnapshot.value    = null
                selectedTool.value    = null
            } else {
                // Modus starten → aktuellen Crop sichern
                cropSnapshot.value = floatArrayOf(cropLeft.floatValue, cropTop.floatValue, cropRight.floatValue, cropBottom.floatValue)
                // The snapshot is taken before CROP is selected. Its order is left, top, right,
                // bottom, which matches the indexes 0 to 3 used when restoring above.
                selectedTool.value = EditTool.CROP
            }
        }
    }
}
