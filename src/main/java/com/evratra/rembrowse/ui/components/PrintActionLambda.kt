/*
 * Click handler that marks generation as running and clears any earlier error and pending preview,
 * then passes the preview to the action.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.MutableState
import com.evratra.rembrowse.model.PrintPreview

private class PrintActionLambda(
    private val action: (PrintPreview) -> Unit,
    private val preview: PrintPreview,
    private val generating: MutableState<Boolean>,
    private val generateError: MutableState<String?>,
    private val pendingPreview: MutableState<PrintPreview?>
) : () -> Unit {
    override fun invoke() {
        // Resetting first keeps results the action sets synchronously from being wiped.
        generating.value = true
        generateError.value = null
        pendingPreview.value = null
        action(preview)
    }
}
