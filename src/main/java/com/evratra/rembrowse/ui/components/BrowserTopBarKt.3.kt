package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.LayoutMode
import kotlin.math.abs

/**
 * Shows split actions while there is one pane. Once split, it shows swap, sizing, layout and close
 * actions.
 */
@Composable
private fun SplitMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    state: BrowserUiState,
    onSelectLayout: (LayoutMode) -> Unit,
    onSplit: (right: Boolean) -> Unit,
    onSwapPanes: () -> Unit,
    onSetSplitPreset: (Float) -> Unit,
    onClosePane: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    val mode = state.layoutMode
    RemDropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        if (!state.isSplit) {
            // Single layout: offer the split actions first.
            splitMenuLayoutItem(state, onDismiss, scheme, "Split right", LayoutMode.SPLIT_1X2, "layout_1x2", "Ctrl+2") { onSplit(true) }
            // Split left produces the same SPLIT_1X2 layout as split right. Only the side passed
            // to onSplit differs.
            splitMenuLayoutItem(state, onDismiss, scheme, "Split left", LayoutMode.SPLIT_1X2, "split_left", null) { onSplit(false) }
            HorizontalDivider(color = scheme.outlineVariant)
            splitMenuLayoutItem(state, onDismiss, scheme, "Stacked", LayoutMode.SPLIT_2X1, "layout_2x1", "Ctrl+3") { onSelectLayout(LayoutMode.SPLIT_2X1) }
            splitMenuLayoutItem(state, onDismiss, scheme, "Grid", LayoutMode.GRID_2X2, "layout_2x2", "Ctrl+4") { onSelectLayout(LayoutMode.GRID_2X2) }
            splitMenuLayoutItem(state, onDismiss, scheme, "One left, two right", LayoutMode.SPLIT_1_2, "layout_1_2", "Ctrl+5") { onSelectLayout(LayoutMode.SPLIT_1_2) }
        } else {
            splitMenuItem(
                onDismiss,
                scheme,
                "Swap panes",
                "split_swap",
                false,
                null,
                { Icon(swapPanesIcon(), null, modifier = Modifier.size(16.dp)) },
                onSwapPanes
            )
            // Size presets are shown only for exactly two panes with a known mode. Layouts with
            // three or four panes get no presets.
            if (mode != null && state.paneCount == 2) {
                HorizontalDivider(color = scheme.outlineVariant)
                splitMenuSectionLabel(scheme, "Size")
                // The stacked layout (SPLIT_2X1) divides top from bottom, so its size comes from
                // the vertical ratio. Every other two-pane layout reads the horizontal one.
                val current = if (mode == LayoutMode.SPLIT_2X1) {
                    state.splitRatios.vertical
                } else {
                    state.splitRatios.horizontal
                }
                // A preset counts as selected when the current ratio is within 0.01 of it, so
                // float drift from dragging still matches. For example, 0.695 marks "70 / 30".
                SPLIT_PRESETS.forEach { (fraction, label) ->
                    val sel = abs(current - fraction) < 0.01f
                    // The tag carries the percentage, for example split_preset_50 for 0.5.
                    splitMenuItem(
                        onDismiss,
                        scheme,
                        label,
                        "split_preset_${(fraction * 100).toInt()}",
                        sel,
                        null,
                        { splitPresetLeading(mode, fraction) },
                        { onSetSplitPreset(fraction) }
                    )
                }
            }

            HorizontalDivider(color = scheme.outlineVariant)

            splitMenuSectionLabel(scheme, "Layout")
            splitMenuLayoutItem(state, onDismiss, scheme, "Side by side", LayoutMode.SPLIT_1X2, "layout_1x2", null) { onSelectLayout(LayoutMode.SPLIT_1X2) }
            splitMenuLayoutItem(state, onDismiss, scheme, "Stacked", LayoutMode.SPLIT_2X1, "layout_2x1", "Ctrl+3") { onSelectLayout(LayoutMode.SPLIT_2X1) }
            splitMenuLayoutItem(state, onDismiss, scheme, "Grid", LayoutMode.GRID_2X2, "layout_2x2", "Ctrl+4") { onSelectLayout(LayoutMode.GRID_2X2) }
            splitMenuLayoutItem(state, onDismiss, scheme, "One left, two right", LayoutMode.SPLIT_1_2, "layout_1_2", "Ctrl+5") { onSelectLayout(LayoutMode.SPLIT_1_2) }

            HorizontalDivider(color = scheme.outlineVariant)

            splitMenuItem(
                onDismiss,
                scheme,
                "Close this pane",
                "split_close_pane",
                false,
                null,
                { Icon(closePaneIcon(), null, modifier = Modifier.size(14.dp)) },
                onClosePane
            )
            // Closing the split switches the layout to SINGLE_1X1 instead of calling a separate
            // close callback.
            splitMenuItem(
                onDismiss,
                scheme,
                "Close split",
                "layout_1x1",
                false,
                "Ctrl+\\",
                { Icon(closeSplitIcon(), null, modifier = Modifier.size(14.dp)) },
                { onSelectLayout(LayoutMode.SINGLE_1X1) }
            )
        }
    }
}

// Preset split ratios offered in the "Size" section.
private val SPLIT_PRESETS = listOf(0.5f to "50 / 50", 0.7f to "70 / 30")
