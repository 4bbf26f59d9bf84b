package com.evratra.rembrowse.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/** Drains the overlay layer without letting clicks reach the page. */
internal suspend fun AwaitPointerEventScope.consumePresses() {
    while (true) {
        val event = awaitPointerEvent()
        // Only presses are consumed, so other events still reach handlers below. The loop ends
        // only when its coroutine is cancelled.
        if (event.type == PointerEventType.Press) {
            event.changes.forEach { it.consume() }
        }
    }
}
