/*
 * Builds a preview bitmap through applyEdits from the current brightness, contrast, gamma and
 * rotation, passing zero for all four crop arguments instead of crop state.
 */
package com.selvotix.officedigitizer.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

internal suspend fun previewEdits(
    src: Bitmap,
    brightness: MutableFloatState,
    contrast: MutableFloatState,
    gamma: MutableFloatState,
    rotation: MutableIntState
): Bitmap = applyEdits(
    src, brightness.floatValue, contrast.floatValue, gamma.floatValue,
    0f, 0f, 0f, 0f, rotation.intValue
)
