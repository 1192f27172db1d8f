package com.selvotix.officedigitizer.ui.screens

import com.selvotix.officedigitizer.data.model.DocumentWithDetails

class RegisterScreenItemContentType(private val items: List<DocumentWithDetails>) : (Int) -> Any? {
    /**
     * An index outside items still throws here, even though the result is ignored.
     */
    override fun invoke(index: Int): Any? {
        // All items share the default content type
        items[index]
        return null
    }
}
