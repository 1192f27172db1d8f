// Stand-in for the Play-services document scanner's result (not served by any registry): reads the
// image URIs that the stand-in's picker returned into pages.
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

class GmsDocumentScanningResult(val pages: List<Page>?) {
    class Page(val imageUri: Uri)
    companion object {
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            if (intent == null) return null
            val clip = intent.clipData
            val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } else listOfNotNull(intent.data)
            return if (uris.isEmpty()) null else GmsDocumentScanningResult(uris.map { Page(it) })
        }
    }
}
