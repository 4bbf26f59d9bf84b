/*
 * Exposes closePane as an (Int) callback; the pane argument passes straight through.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class ClosePaneFunction(
    private val receiver: BrowserViewModel,
) : (Int) -> Unit by { pane -> receiver.closePane(pane) }
