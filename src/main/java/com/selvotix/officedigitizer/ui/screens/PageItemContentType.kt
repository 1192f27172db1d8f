/*
 * Content-type callback for a lazy list that returns null for every index.
 */
package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.PageEntity

/** itemContentType callback, always null */
internal class PageItemContentType(
    private val items: List<PageEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still fails for an index outside items before null is returned.
        items[index]
        return null
    }
}
