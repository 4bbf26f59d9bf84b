package com.evratra.rembrowse.model

/** A pane's bounds plus the tab hosted in it. */
data class PanePlacement(val tabId: String, val rect: PaneRect)
