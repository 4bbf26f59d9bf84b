/*
 * Exposes closeTab as a (String) callback that forwards the tab id.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class CloseTabFunction(
    private val receiver: BrowserViewModel,
) : (String) -> Unit by { tabId -> receiver.closeTab(tabId) }
