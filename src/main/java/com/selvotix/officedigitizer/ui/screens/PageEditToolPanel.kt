/*
 * Shows a fixed-height strip of controls for whichever edit tool is selected, or nothing when no
 * tool is selected. Every value is hoisted state owned by the caller: the sliders write
 * brightness, contrast and gamma straight back, and the crop row either restores the crop edges
 * from a saved snapshot or keeps the current ones. For cancel to undo crop edits, the caller must
 * fill cropSnapshot before selecting the crop tool.
 */
package com.selvotix.officedigitizer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
internal fun PageEditToolPanel(
    selectedTool: MutableState<EditTool?>,
    brightness: MutableFloatState,
    contrast: MutableFloatState,
    gamma: MutableFloatState,
    cropSnapshot: MutableState<FloatArray?>,
    cropLeft: MutableFloatState,
    cropTop: MutableFloatState,
    cropRight: MutableFloatState,
    cropBottom: MutableFloatState,
) {
    // The fixed 64dp height keeps the strip the same size for every tool, including the empty
    // case.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        when (selectedTool.value) {
            EditTool.BRIGHTNESS -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The label rounds to a whole number, so 37.6 shows as 38, while the state keeps
                // the unrounded value.
                CompactSlider(
                    "Helligkeit: ${brightness.floatValue.roundToInt()}",
                    brightness.floatValue,
                    -100f..100f,
                    { brightness.floatValue = it },
                )
            }

            EditTool.CONTRAST -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The two-decimal format follows the device's default locale, so 1.5 may show as
                // "1,50".
                CompactSlider(
                    "Kontrast: ${"%.2f".format(contrast.floatValue)}",
                    contrast.floatValue,
                    0.5f..2.0f,
                    { contrast.floatValue = it },
                )
            }

            EditTool.GAMMA -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                CompactSlider(
                    "Gamma: ${"%.2f".format(gamma.floatValue)}",
                    gamma.floatValue,
                    0.5f..2.2f,
                    { gamma.floatValue = it },
                )
            }

            EditTool.CROP -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the text take the spare width, which pushes both buttons to the
                // right edge.
                Text("Ausschnitt anpassen", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = {
                    // Restore the crop edges saved before cropping started
                    cropSnapshot.value?.let {
                        // The snapshot is read in the order left, top, right, bottom and needs at
                        // least four entries, or indexing throws. With no snapshot, the edges keep
                        // their edited values.
                        cropLeft.floatValue = it[0]; cropTop.floatValue = it[1]; cropRight.floatValue = it[2]; cropBottom.floatValue = it[3]
                    }
                    cropSnapshot.value = null
                    selectedTool.value = null
                }) { Text("Abbrechen") }
                // Confirming keeps the edited edges and only drops the snapshot. Clearing
                // selectedTool sends the panel to the empty branch.
                TextButton(onClick = {
                    cropSnapshot.value = null
                    selectedTool.value = null
                }) { Text("OK") }
            }

            // With no tool selected, the box is still laid out at full height but stays blank.
            null -> {}
        }
    }
}
