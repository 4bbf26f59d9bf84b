package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

/**
 * The Boolean argument is the onLeft flag passed to splitCurrentTab.
 */
internal class SplitCurrentTabFunction(
    private val receiver: BrowserViewModel,
) : (Boolean) -> Unit by { onLeft -> receiver.splitCurrentTab(onLeft) }
