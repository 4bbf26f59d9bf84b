/*
 * Gives every palette row the same null content type, whatever its index.
 */
package com.evratra.rembrowse.ui.components

internal fun contentType(
  items: List<PaletteCommand>,
  index: Int,
): Any? {
  val item = items.get(index)
  return null
}
