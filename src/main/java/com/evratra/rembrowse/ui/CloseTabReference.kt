/*
 * String callback that hands each tab id it receives to closeTab on the captured BrowserViewModel.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class CloseTabReference(
    private val receiver: BrowserViewModel,
) : Function1<String, Unit> {
    override fun invoke(tabId: String): Unit = receiver.closeTab(tabId)
}
