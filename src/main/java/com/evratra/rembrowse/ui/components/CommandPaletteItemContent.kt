/*
 * Renders the palette row at one lazy list index. The row is marked selected when the index
 * matches the shared highlighted value, and a click dismisses the palette and then runs the
 * command.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class CommandPaletteItemContent(
    private val items: List<PaletteCommand>,
    private val onDismiss: () -> Unit,
    private val highlighted: MutableIntState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val cmd = items[index]
        val active = index == highlighted.intValue
        // Keyed on onDismiss and cmd so that recomposing reuses the same click action.
        val onClick = remember(onDismiss, cmd) {
            CommandPaletteRunAction(cmd, onDismiss)
        }
        PaletteRow(
            command = cmd,
            selected = active,
            onClick = onClick
        )
    }
}
