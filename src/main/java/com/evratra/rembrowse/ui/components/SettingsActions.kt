package com.evratra.rembrowse.ui.components

// Callbacks invoked when the user changes a setting.
class SettingsActions(
    val onSetDarkTheme: (Boolean) -> Unit,
    val onSetAccent: (String) -> Unit,
    val onSetSearchEngine: (String) -> Unit,
    val onSetRestoreTabsOnStartup: (Boolean) -> Unit,
    val onSetOpenNewTabsNextToCurrent: (Boolean) -> Unit,
    val onSetDesktopSiteByDefault: (Boolean) -> Unit,
    val onSetEnhancedPrivacy: (Boolean) -> Unit,
    val onSetAdBlocker: (Boolean) -> Unit,
    val onSetAskBeforeDownloading: (Boolean) -> Unit,
    val onSetKeepHistory: (Boolean) -> Unit,
    val onSetPageRendering: (String) -> Unit,
    val onSetSwipeNavigation: (Boolean) -> Unit,
    val onSetReverseSwipeDirection: (Boolean) -> Unit,
)
