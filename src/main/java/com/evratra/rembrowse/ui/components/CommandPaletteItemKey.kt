/*
 * Turns an index into a list key by passing the index and its command to key.
 */
package com.evratra.rembrowse.ui.components

internal class CommandPaletteItemKey(
    private val key: (Int, PaletteCommand) -> Any,
    private val items: List<PaletteCommand>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
