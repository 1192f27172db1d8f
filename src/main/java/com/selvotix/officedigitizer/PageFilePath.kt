/*
 * Looks up a page by id and returns its file path, or null.
 */
package com.selvotix.officedigitizer

import com.selvotix.officedigitizer.ui.AppViewModel

class PageFilePath(private val vm: AppViewModel) {
    suspend operator fun invoke(pageId: Long): String? {
        return vm.getPage(pageId)?.filePath
    }
}
