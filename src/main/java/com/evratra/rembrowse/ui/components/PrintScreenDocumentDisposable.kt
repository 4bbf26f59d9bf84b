/*
 * Cleanup for a disposable effect: on dispose it cancels the pending preview request, then closes
 * the document.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class PrintScreenDocumentDisposable(
    private val request: PdfPreviewDocument.Request,
    private val document: PdfPreviewDocument,
) : DisposableEffectResult {
    override fun dispose() { request.cancel(); document.close() }
}
