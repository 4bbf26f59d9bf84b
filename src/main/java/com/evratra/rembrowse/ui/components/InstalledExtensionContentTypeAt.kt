/*
 * Turns a per-extension content-type function into an index-based lookup, calling it on items at
 * that index.
 */
package com.evratra.rembrowse.ui.components

internal class InstalledExtensionContentTypeAt(
  private val contentType: ((com.evratra.rembrowse.model.InstalledExtension) -> Any?),
  private val items: List<com.evratra.rembrowse.model.InstalledExtension>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
