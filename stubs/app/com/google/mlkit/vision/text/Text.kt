package com.google.mlkit.vision.text

// Stand-in for ML Kit's Text result (its OCR cannot load on the JVM): only the recognised text.
class Text(val text: String)
