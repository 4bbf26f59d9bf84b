/*
 * Requests focus immediately and again after the next frame, ignoring any exception either attempt
 * throws.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusNowAndAfterFrame(saveFocus: FocusRequester) {
    runCatching { saveFocus.requestFocus() }
    withFrameNanos { }
    runCatching { saveFocus.requestFocus() }
}
