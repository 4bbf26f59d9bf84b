/*
 * Int callback that passes a pane index unchanged to BrowserViewModel.focusPane; no range check
 * happens at this point.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class FocusPaneReference(
    private val receiver: BrowserViewModel,
) : Function1<Int, Unit> {
    override fun invoke(paneIndex: Int): Unit = receiver.focusPane(paneIndex)
}
