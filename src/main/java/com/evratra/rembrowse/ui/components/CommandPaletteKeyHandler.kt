/*
 * Moves the palette's shared highlighted index with the Up and Down keys, wrapping at both ends.
 * Key-up events and all other keys return false, so they are not consumed.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class CommandPaletteKeyHandler(
    private val results: List<PaletteCommand>,
    private val highlighted: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.DirectionDown -> {
                if (results.isNotEmpty()) {
                    // With 3 results, index 2 wraps to (2+1)%3 = 0.
                    highlighted.intValue =
                        (highlighted.intValue + 1) % results.size
                }
                // Down is consumed even when there are no results.
                true
            }

            Key.DirectionUp -> {
                if (results.isNotEmpty()) {
                    // Adding results.size keeps the value non-negative: from 0 with 3 results,
                    // (0-1+3)%3 = 2.
                    highlighted.intValue =
                        (highlighted.intValue - 1 + results.size) % results.size
                }
                true
            }

            else -> false
        }
    }
}
