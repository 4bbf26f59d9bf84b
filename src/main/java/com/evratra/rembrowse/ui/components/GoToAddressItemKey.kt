/*
 * Builds a lazy-list item key by passing the index and its palette command to key.
 */
package com.evratra.rembrowse.ui.components

internal fun itemKey(
  key: (Int, Any) -> Any,
  items: List<PaletteCommand>,
  index: Int,
): Any {
  return key(index, items.get(index))
}
