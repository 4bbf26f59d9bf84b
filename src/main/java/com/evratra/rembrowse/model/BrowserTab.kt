package com.evratra.rembrowse.model

import com.evratra.rembrowse.util.UrlResolver

data class BrowserTab(
    val id: String,
    val url: String = "about:blank",
    val title: String = "",
    val isLoading: Boolean = false,
    val progress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val desktopMode: Boolean = true,
    val isSecure: Boolean = false,
    val crashed: Boolean = false,
    /**
     * True when this tab was opened by another page. When set, [openerTabId]
     * refers to the tab that opened it. Such tabs are *not* considered a
     * "new tab page" even while they're on about:blank.
     */
    val openedByPage: Boolean = false,
    val openerTabId: String? = null
) {
    /**
     * A page-opened tab on about:blank is not a new tab page, so it still counts as a web page.
     */
    val isNewTabPage: Boolean get() = !openedByPage && (url.isBlank() || url == "about:blank")
    val isInternalPage: Boolean get() = url.startsWith("rem://", ignoreCase = true)
    val isSettingsPage: Boolean get() = url.startsWith("rem://settings", ignoreCase = true)
    val isTerminal: Boolean get() = TerminalUrls.isTerminalUrl(url)
    val isWebPage: Boolean get() = !isNewTabPage && !isInternalPage
    /**
     * Order matters: the new-tab and settings labels win over any page title. A terminal with a
     * blank title shows "Terminal", not its host.
     */
    val displayTitle: String get() = when {
        isNewTabPage -> "New tab"
        isSettingsPage -> "Settings"
        isTerminal -> title.ifBlank { "Terminal" }
        title.isNotBlank() -> title
        else -> UrlResolver.extractDisplayHost(url)
    }

    companion object
}
