package com.evratra.rembrowse.ui.components

internal class CommandPaletteItemContentType(
    private val items: List<PaletteCommand>
) : (Int) -> Any? {
    // Items share the default (null) content type
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, just as the key lookup does.
        items[index]
        return null
    }
}
