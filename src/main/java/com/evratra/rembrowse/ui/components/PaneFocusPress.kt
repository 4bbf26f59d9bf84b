package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

// Focuses the pane on every press, observed in the initial pass before children consume it.
internal suspend fun AwaitPointerEventScope.awaitPaneFocusPress(
    paneIndex: Int,
    latestOnFocusPane: State<(Int) -> Unit>,
) {
    while (true) {
        // The event is not consumed here, so children still receive the same press.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            // Reads the State at press time so the newest callback runs without restarting this
            // loop.
            latestOnFocusPane.value(paneIndex)
        }
    }
}
