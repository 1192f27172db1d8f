// Stand-in for ML Kit's InputImage (ML Kit's OCR cannot load on the JVM): holds the bitmap for the
// tesseract-backed TextRecognizer stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
