/*
 * Places one split divider: its path, orientation, rectangle and extent.
 */
package com.evratra.rembrowse.model

data class DividerPlacement(
    val path: String,
    val orientation: SplitOrientation,
    val rect: PaneRect,
    val extent: Float,
)
