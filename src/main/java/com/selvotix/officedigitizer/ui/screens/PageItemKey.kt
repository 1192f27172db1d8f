/*
 * Turns a key function of index and page into a by-index key callback by reading the page from
 * items.
 */
package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.PageEntity

/** itemKey callback */
internal class PageItemKey(
    private val key: (Int, PageEntity) -> Any,
    private val items: List<PageEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
