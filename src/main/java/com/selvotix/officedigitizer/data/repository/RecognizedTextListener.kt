/*
 * Resumes a waiting coroutine with the recognized text, trimmed of surrounding whitespace, while
 * it is still active.
 */
package com.selvotix.officedigitizer.data.repository

import com.google.mlkit.vision.text.Text

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class RecognizedTextListener(
    private val continuation: CancellableContinuation<String>
) : (Text) -> Unit {
    override fun invoke(result: Text) {
        if (continuation.isActive) {
            continuation.resume(result.text.trim())
        }
    }
}
