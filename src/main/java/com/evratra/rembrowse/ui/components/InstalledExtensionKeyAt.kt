/*
 * Turns a per-extension key function into an index-based lookup by reading items at that index.
 */
package com.evratra.rembrowse.ui.components

internal class InstalledExtensionKeyAt(
  private val key: ((com.evratra.rembrowse.model.InstalledExtension) -> Any),
  private val items: List<com.evratra.rembrowse.model.InstalledExtension>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
