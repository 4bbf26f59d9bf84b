/*
 * Calls the close-pane handler with the pane index fixed at construction time.
 */
package com.evratra.rembrowse.ui.components

internal class ClosePaneCallback(
    private val onClosePane: (Int) -> Unit,
    private val paneIndex: Int,
) : () -> Unit {
    override fun invoke() {
        onClosePane(paneIndex)
    }
}
