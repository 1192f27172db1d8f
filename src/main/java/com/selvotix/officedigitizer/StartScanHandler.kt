/*
 * Packages the scan trigger as a no-argument function that calls the top-level startScan with the
 * stored activity and launcher.
 */
package com.selvotix.officedigitizer

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

internal class StartScanHandler(
    private val activity: Activity?,
    private val scannerLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) : () -> Unit {
    override fun invoke() {
        startScan(activity, scannerLauncher)
    }
}
