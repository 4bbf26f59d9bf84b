package com.evratra.rembrowse.model

data class BrowserUiState(
    val layout: PaneNode = PaneNode.Leaf(""),
    val splitRatios: SplitRatios = SplitRatios.DEFAULT,
    /**
     * Logical tab list. Only tabs appearing in [layout] are visible at any one time.
     */
    val tabs: List<BrowserTab> = emptyList(),
    val activePaneIndex: Int = 0,
    val bookmarks: List<BookmarkItem> = emptyList(),
    val addressBarInput: String = "",
    val isAddressBarFocused: Boolean = false,
    val settings: BrowserSettings = BrowserSettings(),
    /**
     * Pending page prompts. The first one whose tab is visible is the one shown.
     */
    val pendingPrompts: List<PagePrompt> = emptyList(),
    /**
     * ID of a tab currently displayed in full-screen mode, or null.
     */
    val fullscreenTabId: String? = null
) {
    /** Order matches [PaneNode.tabIds]. */
    val paneTabIds: List<String> get() = layout.tabIds
    val paneCount: Int get() = layout.paneCount
    /** Tab ids present in [layout] right now. */
    val visibleTabIds: List<String> get() = paneTabIds

    /**
     * Falls back to the first tab when activePaneIndex is outside the layout, so the result can
     * name a tab shown in no pane.
     */
    val activeTabId: String? get() = paneTabIds.getOrNull(activePaneIndex) ?: tabs.firstOrNull()?.id
    val activeTab: BrowserTab? get() = tabs.firstOrNull { it.id == activeTabId }
    val isSplit: Boolean get() = paneCount > 1

    /** The matching named preset for the current shape. */
    val layoutMode: LayoutMode? get() = layout.matchingPreset()

    /**
     * Returns -1 when the tab is in no pane.
     */
    fun paneIndexOf(tabId: String): Int = paneTabIds.indexOf(tabId)
    fun tabForPane(index: Int): BrowserTab? = paneTabIds.getOrNull(index)?.let { id -> tabs.firstOrNull { it.id == id } }

    fun isBookmarked(url: String): Boolean = bookmarks.any { it.url == url }
    fun isActiveTabBookmarked(): Boolean = activeTab?.let { isBookmarked(it.url) } ?: false

    /** The first pending prompt whose owning tab is currently rendered in the layout. */
    val visiblePrompt: PagePrompt?
        get() {
            val visible = visibleTabIds
            // Prompts for tabs outside the layout stay queued, and a later prompt for a visible
            // tab is shown ahead of them.
            return pendingPrompts.firstOrNull { it.tabId in visible }
        }

    /** Can [tab] step back, either in its own history or to the still-open tab
     *  that opened it? */
    fun canNavigateBack(tab: BrowserTab?): Boolean {
        if (tab == null) return false
        return when {
            tab.canGoBack -> true
            // An opener id alone is not enough: the opener must still be in tabs, or back
            // navigation has nowhere to go.
            tab.openerTabId != null && tab.openedByPage -> tabs.any { it.id == tab.openerTabId }
            else -> false
        }
    }
}
