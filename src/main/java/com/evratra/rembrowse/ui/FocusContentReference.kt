/*
 * No-argument callback forwarding to focusContent on a captured BrowserChromeState rather than a
 * view model.
 */
package com.evratra.rembrowse.ui

internal class FocusContentReference(
    private val receiver: BrowserChromeState,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.focusContent()
}
