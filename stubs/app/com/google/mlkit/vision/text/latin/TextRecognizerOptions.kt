package com.google.mlkit.vision.text.latin

// Stand-in for ML Kit's Latin-script recognizer options (its OCR cannot load on the JVM): the default only.
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
