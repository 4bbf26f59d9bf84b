/*
 * Draws the go-to-address field's decoration: a start-aligned box that shows a one-line,
 * ellipsized placeholder while the typed text is empty, with the real text field drawn over it.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun DecorationBox(
  colors: ColorScheme,
  value: MutableState<TextFieldValue>,
  innerTextField: @Composable () -> Unit,
) {
  Box(contentAlignment = Alignment.CenterStart) {
    val text = value.value.text
    if (text.isEmpty()) {
      val text = "Search or enter address"
      val color = colors.onSurfaceVariant
      val style = MaterialTheme.typography.bodyLarge
      Text(text, color = color, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // Drawn after the placeholder so the field and its cursor sit on top, and called even when the
    // text is empty so the field can still take input.
    innerTextField()
  }
}
