/*
 * Describes a tab's PDF print preview and builds a safe PDF file name from a document name.
 */
package com.evratra.rembrowse.model

data class PrintPreview(
    private val tabId: String,
    val pdfPath: String,
    val documentName: String,
    val pageUrl: String?,
    val serial: Long,
) {
    companion object {
        fun pdfFileName(name: String): String {
            // A blank name becomes "Page.pdf", and "a.PDF" is kept as it is.
            val base = name.trim().ifEmpty { "Page" }
            return if (base.endsWith(".pdf", ignoreCase = true)) base else "$base.pdf"
        }
    }
}
