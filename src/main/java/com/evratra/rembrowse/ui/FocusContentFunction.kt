/*
 * No-argument callback that calls focusContent on the chrome state, not the view model.
 */
package com.evratra.rembrowse.ui

internal class FocusContentFunction(
    private val receiver: BrowserChromeState,
) : () -> Unit by { receiver.focusContent() }
