/*
 * Adapts a Kotlin function to OnSuccessListener and passes the task result straight through.
 */
package com.selvotix.officedigitizer.data.repository

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(
    private val function: (Any?) -> Unit
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
