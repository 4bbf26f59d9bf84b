package com.evratra.rembrowse.model

/**
 * The browser's user settings, with their defaults.
 */
data class BrowserSettings(
    val useDarkTheme: Boolean = true,

    val accent: AccentColor = AccentColor.MAROON,

    val searchEngine: SearchEngine = SearchEngine.DEFAULT,

    val enhancedPrivacy: Boolean = false,

    val restoreTabsOnStartup: Boolean = true,

    val openNewTabsNextToCurrent: Boolean = false,

    val desktopSiteByDefault: Boolean = true,

    val askBeforeDownloading: Boolean = true,

    val keepHistory: Boolean = true,

    val pageRendering: PageRendering = PageRendering.DEFAULT,

    val swipeNavigation: Boolean = true,

    val reverseSwipeDirection: Boolean = false,
)
