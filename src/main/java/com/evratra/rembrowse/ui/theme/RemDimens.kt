package com.evratra.rembrowse.ui.theme

import androidx.compose.ui.unit.dp

// Shared sizes for the rail, toolbar, controls and panes.
object RemDimens {

    // Left tool rail.
    val railWidth = 56.dp

    // Context ribbon.
    val toolbarHeight = 52.dp

    // Toolbar and pane controls.
    val controlSize = 40.dp

    /**
     * A 20 dp icon in a 40 dp control leaves 10 dp on each side.
     */
    val iconSize = 20.dp

    /**
     * Gap between panes and their corner radius below.
     */
    val paneGap = 8.dp

    val paneRadius = 12.dp

    // Width threshold for the compact layout.
    val compactWidth = 600.dp
}
