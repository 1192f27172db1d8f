package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.content.IntentSender
import com.google.android.gms.tasks.Task

// SKELETON stand-in
object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner()
}

class GmsDocumentScanner internal constructor() {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> = TODO()
}
