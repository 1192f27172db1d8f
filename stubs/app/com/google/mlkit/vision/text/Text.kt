// Stand-in for ML Kit's Text result (its OCR cannot load on the JVM): only the recognised text.
package com.google.mlkit.vision.text

class Text(val text: String)
