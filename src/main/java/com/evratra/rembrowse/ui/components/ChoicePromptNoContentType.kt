/*
 * Returns null as the content type for every option, but still reads the item, so an out-of-range
 * index fails.
 */
package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.PromptOption

internal class ChoicePromptNoContentType(
    private val items: List<PromptOption>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
