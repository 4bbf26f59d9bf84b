/*
 * Function object that opens a PdfPreviewDocument for a given file.
 */
package com.evratra.rembrowse.ui.components

import java.io.File

internal object PdfDocumentFactory : (File) -> PdfPreviewDocument {
    override fun invoke(it: File): PdfPreviewDocument = PdfPreviewDocument(it)
}
