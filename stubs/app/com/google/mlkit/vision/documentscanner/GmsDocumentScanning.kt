// Stand-in for the Play-services document scanner client (not served by any registry; on a phone it
// is a camera UI). Its start intent lets the user pick image files, as the scanner's gallery import does.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner()
}

class GmsDocumentScanner internal constructor() {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, pick, PendingIntent.FLAG_IMMUTABLE).intentSender)
    }
}
