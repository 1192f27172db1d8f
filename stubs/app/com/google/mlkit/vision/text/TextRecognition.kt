package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

// SKELETON stand-in
object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TODO()
}
interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}
class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
class Text(val text: String)
