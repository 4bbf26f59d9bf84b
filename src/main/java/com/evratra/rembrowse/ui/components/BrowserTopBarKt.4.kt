package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.LayoutMode

/** Generic split-menu row with a leading icon/glyph drawn in the accent colour when
 *  selected. Used by the layout rows. */
@Composable
private fun splitMenuItem(onClick: () -> Unit, colors: ColorScheme, label: String, tag: String, selected: Boolean = false, shortcut: String? = null, leading: @Composable (Color) -> Unit, onDismiss: () -> Unit) =
    DropdownMenuItem(
        text = { Text(label) },
        onClick = { onClick(); onDismiss() },
        modifier = Modifier.testTag(tag).semantics { this.selected = selected },
        leadingIcon = { leading(if (selected) colors.primary else colors.onSurfaceVariant) },
        trailingIcon = {
            if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp),
                tint = colors.primary)
            else shortcut?.let { ShortcutHint(it) }
        },
    )

/**
 * Marks a section label as a heading, so screen readers can jump between menu sections by heading.
 */
private fun SemanticsPropertyReceiver.sectionLabelSemantics() {
    heading()
}

/** Split-menu row for a layout mode; selected while the split view uses [mode]. */
@Composable
private fun splitMenuLayoutItem(state: BrowserUiState, onClick: () -> Unit,
    colors: ColorScheme, label: String, mode: LayoutMode, tag: String,
    shortcut: String? = null, onDismiss: () -> Unit,
) {
    // Selection needs both split view and a matching layoutMode. Outside split view no layout row
    // is marked, whatever layoutMode still holds. A selected row shows the check mark in place of
    // its shortcut hint, and its glyph is drawn in the accent colour.
    splitMenuItem(onClick, colors, label, tag,
        selected = state.isSplit() && state.layoutMode == mode, shortcut = shortcut,
        leading = { c -> LayoutGlyph(mode, c) }, onDismiss = onDismiss)
}
