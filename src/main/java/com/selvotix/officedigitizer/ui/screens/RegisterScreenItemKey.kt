/*
 * Maps an index to key(index, items[index]), adapting a two-argument key function to index-only
 * lookup.
 */
package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.DocumentWithDetails

class RegisterScreenItemKey(
    private val items: List<DocumentWithDetails>,
    private val key: (Int, DocumentWithDetails) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
