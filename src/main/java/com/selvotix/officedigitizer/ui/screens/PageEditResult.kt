/*
 * Reads the current brightness, contrast, gamma, all four crop bounds and rotation, then hands
 * them to applyEdits to build the edited page bitmap.
 */
package com.selvotix.officedigitizer.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

/**
 * Each state is read once, when the call is made, so later state changes do not affect a result
 * already being built.
 */
internal suspend fun pageEditResult(
    src        : Bitmap,
    brightness : MutableFloatState,
    contrast   : MutableFloatState,
    gamma      : MutableFloatState,
    cropLeft   : MutableFloatState,
    cropTop    : MutableFloatState,
    cropRight  : MutableFloatState,
    cropBottom : MutableFloatState,
    rotation   : MutableIntState
): Bitmap = applyEdits(
    src, brightness.floatValue, contrast.floatValue, gamma.floatValue,
    cropLeft.floatValue, cropTop.floatValue, cropRight.floatValue, cropBottom.floatValue,
    rotation.intValue
)
