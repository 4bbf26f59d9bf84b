/*
 * No-argument callback that calls swapFocusedPane on the view model on each invocation.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class SwapFocusedPaneFunction(
    private val receiver: BrowserViewModel,
) : () -> Unit by { receiver.swapFocusedPane() }
