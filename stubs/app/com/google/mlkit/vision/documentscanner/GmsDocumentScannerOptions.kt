// Stand-in for the Play-services document scanner's options (not served by any registry). The
// stand-in's only mode is the gallery import, so the options are taken and not read.
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor() {
    class Builder {
        fun setScannerMode(mode: Int) = this
        fun setGalleryImportAllowed(allowed: Boolean) = this
        fun setResultFormats(format: Int, vararg more: Int) = this
        fun build() = GmsDocumentScannerOptions()
    }
    companion object {
        const val SCANNER_MODE_FULL = 1
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
    }
}
