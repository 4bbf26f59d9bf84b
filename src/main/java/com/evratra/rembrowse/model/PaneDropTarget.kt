package com.evratra.rembrowse.model

/** A resolved drop target: which pane, which zone, and the rect to highlight. */
data class PaneDropTarget(
    val paneIndex: Int,
    val zone: DropZone,
    val highlight: PaneRect,
)
