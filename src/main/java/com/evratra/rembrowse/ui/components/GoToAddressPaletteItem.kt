/*
 * Renders one palette command as a row, marked selected when its index is the highlighted one; a
 * click closes the dialog before running the command's action.
 */
package com.evratra.rembrowse.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun paletteItem(
  items: List<PaletteCommand>,
  onDismiss: () -> Unit,
  highlighted: MutableIntState,
  index: Int,
) {
  val cmd = items.get(index)
  PaletteRow(
    command = cmd,
    selected = index == highlighted.intValue,
    onClick = {
      onDismiss()
      cmd.action()
      },
    )
}
