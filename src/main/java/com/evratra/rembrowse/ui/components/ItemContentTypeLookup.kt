/*
 * Turns an item-to-content-type function into an index-based lookup over the list's items.
 */
package com.evratra.rembrowse.ui.components

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
