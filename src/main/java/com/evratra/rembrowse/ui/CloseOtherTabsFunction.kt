/*
 * Wraps closeOtherTabs as a one-argument callback; the tab id passes straight through.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class CloseOtherTabsFunction(
    private val receiver: BrowserViewModel,
) : (String) -> Unit by { tabId -> receiver.closeOtherTabs(tabId) }
