/*
 * Fails a waiting coroutine with the exception from a failed recognition task.
 */
package com.selvotix.officedigitizer.data.repository

import com.google.android.gms.tasks.OnFailureListener

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

internal class RecognitionFailureListener(
    private val continuation: CancellableContinuation<String>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // A continuation that was already cancelled or resumed is left alone.
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }
}
