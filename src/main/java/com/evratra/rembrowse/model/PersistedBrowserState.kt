/*
 * Holds the browser state to be saved; every field has a default, so an absent value gives a
 * single-pane layout with no tabs, bookmarks or layout tree.
 */
package com.evratra.rembrowse.model

data class PersistedBrowserState(
    val layoutMode: LayoutMode = LayoutMode.SINGLE_1X1,
    val splitRatios: SplitRatios = SplitRatios.DEFAULT,
    val tabs: List<BrowserTab> = emptyList(),
    val paneTabIds: List<String> = emptyList(),
    val activePaneIndex: Int = 0,
    val bookmarks: List<BookmarkItem> = emptyList(),
    val settings: BrowserSettings = BrowserSettings(),
    val layout: PaneNode? = null,
)
