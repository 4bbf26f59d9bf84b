/*
 * No-argument callback that calls dismissPageMenu on the captured BrowserViewModel every time it
 * is invoked.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.viewmodel.BrowserViewModel

internal class DismissPageMenuReference(
    private val receiver: BrowserViewModel,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.dismissPageMenu()
}
