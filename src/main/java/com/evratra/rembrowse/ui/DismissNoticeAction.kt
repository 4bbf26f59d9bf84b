/*
 * Wraps a ScreenCaptureState as a no-argument function that calls its dismissNotice.
 */
package com.evratra.rembrowse.ui

import com.evratra.rembrowse.ui.components.ScreenCaptureState

class DismissNoticeAction(
    private val state: ScreenCaptureState,
) : () -> Unit {
    override fun invoke() = state.dismissNotice()
}
