/*
 * Describes a paper size whose labels fall back to dimensions when unnamed.
 */
package com.evratra.rembrowse.ui.components

data class PaperSize(
    val name: String?,
    val dimensions: String
) {
    val shortLabel: String get() = name ?: dimensions
    val fullLabel: String get() = if (name == null) dimensions else "$name · $dimensions"
}
