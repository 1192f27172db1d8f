package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

// SKELETON stand-in
class GmsDocumentScanningResult(val pages: List<Page>?) {
    class Page(val imageUri: Uri)
    companion object {
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? = TODO()
    }
}
