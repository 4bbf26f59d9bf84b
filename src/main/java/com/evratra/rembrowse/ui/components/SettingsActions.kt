package com.evratra.rembrowse.ui.components

import com.evratra.rembrowse.model.AccentColor
import com.evratra.rembrowse.model.PageRendering
import com.evratra.rembrowse.model.SearchEngine

// Callbacks invoked when the user changes a setting.
class SettingsActions(
    val onSetDarkTheme: (Boolean) -> Unit,
    val onSetAccent: (AccentColor) -> Unit,
    val onSetSearchEngine: (SearchEngine) -> Unit,
    val onSetRestoreTabsOnStartup: (Boolean) -> Unit,
    val onSetOpenNewTabsNextToCurrent: (Boolean) -> Unit,
    val onSetDesktopSiteByDefault: (Boolean) -> Unit,
    val onSetEnhancedPrivacy: (Boolean) -> Unit,
    val onSetAdBlocker: (Boolean) -> Unit,
    val onSetAskBeforeDownloading: (Boolean) -> Unit,
    val onSetKeepHistory: (Boolean) -> Unit,
    val onSetPageRendering: (PageRendering) -> Unit,
    val onSetSwipeNavigation: (Boolean) -> Unit,
    val onSetReverseSwipeDirection: (Boolean) -> Unit,
)
