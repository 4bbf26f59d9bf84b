package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt

// Maximum distance between two taps for them to count as a double tap.
private val DoubleClickSlop = 50.dp

// Split ratio presets, as (ratio, label) pairs.
private val SPLIT_PRESETS = listOf(0.5f to "50 / 50", 0.7f to "70 / 30")

// Context menu for the address field, shown at the given anchor point.
@Composable
private fun AddressFieldMenu(
    anchor: Offset,
    hasSelection: Boolean,
    hasText: Boolean,
    canPaste: Boolean,
    onCut: () -> Unit,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onPasteAndGo: () -> Unit,
    onSelectAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Wraps a menu action so that choosing it also closes the menu.
    fun run(action: () -> Unit): () -> Unit = {
        onDismiss()
        action()
    }

    // A zero-size box at the anchor point hosts the menu.
    Box(
        Modifier
            .offset { IntOffset(anchor.x.roundToInt(), anchor.y.roundToInt()) }
            .size(0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // expanded is fixed at true, so the menu shows whenever this function is composed. Hiding
        // it is left to whoever handles onDismiss. The zero offset opens it exactly at the anchor
        // box.
        RemDropdownMenu(
            expanded = true,
            onDismissRequest = onDismiss,
            modifier = Modifier.testTag("address_menu"),
            offset = DpOffset.Zero,
            // Not focusable: the popup leaves input focus where it is.
            properties = PopupProperties(
                focusable = false,
            ),
        ) {
            // Cut and Copy are both enabled only by a selection. Through run, onDismiss is called
            // before the action, so the menu is told to close before the text changes.
            DropdownMenuItem(
                text = { Text("Cut") },
                trailingIcon = { Text("Ctrl+X", fontFamily = JetBrainsMono) },
                enabled = hasSelection,
                onClick = run(onCut),
                modifier = Modifier.testTag("address_menu_cut"),
            )
            DropdownMenuItem(
                text = { Text("Copy") },
                trailingIcon = { Text("Ctrl+C", fontFamily = JetBrainsMono) },
                enabled = hasSelection,
                onClick = run(onCopy),
                modifier = Modifier.testTag("address_menu_copy"),
            )
            DropdownMenuItem(
                text = { Text("Paste") },
                trailingIcon = { Text("Ctrl+V", fontFamily = JetBrainsMono) },
                enabled = canPaste,
                onClick = run(onPaste),
                modifier = Modifier.testTag("address_menu_paste"),
            )
            // Shares canPaste with Paste and has no shortcut label.
            DropdownMenuItem(
                text = { Text("Paste and search") },
                enabled = canPaste,
                onClick = run(onPasteAndGo),
                modifier = Modifier.testTag("address_menu_paste_and_go"),
            )
            // Separates the clipboard actions from selection.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Select all needs only some text, not a selection, so it stays enabled when nothing
            // is selected yet.
            DropdownMenuItem(
                text = { Text("Select all") },
                trailingIcon = { Text("Ctrl+A", fontFamily = JetBrainsMono) },
                enabled = hasText,
                onClick = run(onSelectAll),
                modifier = Modifier.testTag("address_menu_select_all"),
            )
        }
    }
}
