// Stand-in for ML Kit's TextRecognition: its OCR is a native Android library that cannot load on the
// JVM, so the image goes to Debian's `tesseract` command and the task completes with what it reads.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractTextRecognizer
}

/** Runs `tesseract` on a background thread; a failing process fails the task. */
private object TesseractTextRecognizer : TextRecognizer {
    /** German and English where the German data is installed, else English. */
    private val languages: String by lazy {
        val installed = runCatching {
            ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start()
                .inputStream.bufferedReader().readLines().map { it.trim() }
        }.getOrDefault(emptyList())
        if ("deu" in installed) "deu+eng" else "eng"
    }

    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        val bitmap = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true
        )
        val png = File.createTempFile("ocr-", ".png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Thread {
            try {
                val process = ProcessBuilder("tesseract", png.absolutePath, "stdout", "-l", languages).start()
                val errors = StringBuilder()
                val stderr = Thread { errors.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
                val text = process.inputStream.bufferedReader().readText()
                stderr.join()
                if (process.waitFor() == 0) source.setResult(Text(text))
                else source.setException(IllegalStateException("Texterkennung fehlgeschlagen: ${errors.trim()}"))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                png.delete()
            }
        }.apply { isDaemon = true }.start()
        return source.task
    }
}
