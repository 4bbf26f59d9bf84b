/*
 * Maps an index to the key of the list item there.
 */
package com.evratra.rembrowse.ui.components

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
