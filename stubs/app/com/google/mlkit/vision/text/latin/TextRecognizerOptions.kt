// Stand-in for ML Kit's Latin-script recognizer options (its OCR cannot load on the JVM): the default only.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
