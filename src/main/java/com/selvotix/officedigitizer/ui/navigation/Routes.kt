/*
 * Route patterns in which braced segments are path arguments, with builders that fill them in;
 * pageViewer(3, 7) gives "pageViewer/3/7", which fits PAGE_VIEWER.
 */
package com.selvotix.officedigitizer.ui.navigation

object Routes {
    const val HOME = "home"
    const val REGISTER = "register/{registerId}"
    const val DOCUMENT = "document/{documentId}"
    const val PAGE_EDIT = "pageEdit/{pageId}"
    const val PAGE_VIEWER = "pageViewer/{documentId}/{pageId}"
    const val SAVE_SCAN = "saveScan"
    const val SETTINGS = "settings"
    const val INFO = "info"

    /**
     * Each builder must keep its pattern's prefix and argument order, or the built path no longer
     * matches that pattern.
     */
    fun register(id: Long) = "register/$id"
    fun document(id: Long) = "document/$id"
    fun pageEdit(pageId: Long) = "pageEdit/$pageId"
    fun pageViewer(documentId: Long, pageId: Long) = "pageViewer/$documentId/$pageId"
}
