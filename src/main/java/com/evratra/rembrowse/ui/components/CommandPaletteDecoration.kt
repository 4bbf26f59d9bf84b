/*
 * Draws the decoration around the command palette's text field. A one-line hint, cut off with an
 * ellipsis, shows only while the shared query is empty. The hint sits under the real input in a
 * box aligned to the start.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow

internal class CommandPaletteDecoration(
    private val colors: ColorScheme,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.CenterStart) {
            if (query.value.isEmpty()) {
                Text(
                    text = "Type a command, search, or open a site…",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The field is placed after the hint so it draws on top of it, and the hint drops away
            // once the query holds any character.
            innerTextField()
        }
    }
}
