/*
 * Disposal result that cancels a page render request when its effect leaves composition.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewPageCancel(private val request: PdfPreviewDocument.Request) : DisposableEffectResult {
    override fun dispose() {
        request.cancel()
    }
}
