package com.google.mlkit.vision.common

import android.graphics.Bitmap

// SKELETON stand-in
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
