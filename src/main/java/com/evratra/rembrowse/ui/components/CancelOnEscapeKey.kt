/*
 * Key handler that runs the cancel callback when Escape goes down and marks the event consumed;
 * every other event, including Escape key-up, passes through.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CancelOnEscapeKey(private val cancel: State<() -> Unit>) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            // The State is read at each key press, so the newest callback runs even if it changed
            // after construction.
            cancel.value.invoke()
            return true
        }
        return false
    }
}
