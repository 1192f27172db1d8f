// Stand-in for DocumentsProvider's pre-O query, which Robolectric's ContentResolver calls while DocumentsProvider
// refuses it ("Pre-Android-O query format not supported"): it hands on to the Bundle form that a phone's resolver uses.
package com.selvotix.officedigitizer.shadows

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject private lateinit var real: DocumentsProvider

    @Implementation
    protected fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
}
