package com.evratra.rembrowse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.InstalledExtension
import com.evratra.rembrowse.ui.theme.RemDimens

// The main BrowserTopBar composable: the address bar row with its navigation, reload and
// bookmark buttons, the tab count button, and the split and more menus.
@Composable
fun BrowserTopBar(
    uiState: BrowserUiState,
    isTablet: Boolean,
    installedExtensions: List<InstalledExtension>,
    addressBarFocusRequester: FocusRequester,
    onAddressBarChange: (String) -> Unit,
    onAddressBarFocusChange: (Boolean) -> Unit,
    onSubmitAddressBar: () -> Unit,
    onLeaveAddressBar: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReloadOrStop: () -> Unit,
    onToggleBookmark: () -> Unit,
    onToggleDesktopMode: () -> Unit,
    onSelectLayout: (Int) -> Unit,
    onSplit: (Int) -> Unit,
    onSwapPanes: () -> Unit,
    onSetSplitPreset: (Int) -> Unit,
    onClosePane: () -> Unit,
    onNewTab: () -> Unit,
    onCloseActiveTab: () -> Unit,
    onOpenTabSwitcher: () -> Unit,
    onOpenCommandPalette: () -> Unit,
    onOpenBookmarks: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenHistory: () -> Unit,
    onFindInPage: () -> Unit,
    onOpenExtensions: () -> Unit,
    onOpenSettings: () -> Unit,
    onTriggerExtensionAction: (String) -> Unit,
    modifier: Modifier = Modifier,
    onSavePasswordFromForm: () -> Unit = {},
    onAutofillFormClick: () -> Unit = {},
    onNewPrivateTab: () -> Unit = {},
    lanHost: String? = null
) {
    val activeTab = uiState.activeTab
    // False both with no active tab and for non-web tabs; it gates reload, stop and bookmark.
    val hasWebContent = activeTab != null && activeTab.isWebPage
    // Menu visibility lives only in this composition; plain remember does not keep it across
    // activity recreation.
    var showMore by remember { mutableStateOf(false) }
    var showSplitMenu by remember { mutableStateOf(false) }
    val focused = uiState.isAddressBarFocused

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RemDimens.toolbarHeight)
            .padding(
                start = if (isTablet) 4.dp else 0.dp,
                end = 4.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RemIconButton(
            icon = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back",
            onClick = onBack,
            enabled = uiState.canNavigateBack(activeTab)
        )
        // Forward is left out of the row entirely when unavailable, while Back stays in place and
        // is only disabled.
        if (activeTab != null && activeTab.canGoForward) {
            RemIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowForward,
                contentDescription = "Forward",
                onClick = onForward
            )
        }
        // This also needs hasWebContent, so a non-web tab that reports loading still gets Reload,
        // never Stop.
        val isLoading = activeTab != null && activeTab.isLoading && hasWebContent
        // The standalone reload or stop button exists only on phones. MoreMenu receives isTablet,
        // isLoading and onReloadOrStop.
        if (!isTablet) {
            RemIconButton(
                icon = if (isLoading) Icons.Outlined.Close else Icons.Outlined.Refresh,
                contentDescription = if (isLoading) "Stop loading" else "Reload",
                onClick = onReloadOrStop,
                enabled = hasWebContent
            )
        }

        // weight(1f) gives the pill all width left after the fixed-size buttons.
        AddressPill(
            activeTab,
            uiState.addressBarInput,
            focused,
            addressBarFocusRequester,
            onAddressBarChange,
            onAddressBarFocusChange,
            onSubmitAddressBar,
            onLeaveAddressBar,
            Modifier
                .weight(1f)
                .padding(horizontal = 4.dp),
            lanHost
        )

        val bookmarked = uiState.isActiveTabBookmarked
        // On tablets the tab count button takes the bookmark star's place. MoreMenu receives
        // bookmarked and onToggleBookmark.
        if (isTablet) {
            TabCountButton(
                uiState.tabs.size,
                onOpenTabSwitcher
            )
        } else {
            RemIconButton(
                icon = if (bookmarked) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = if (bookmarked) "Remove bookmark" else "Bookmark this page",
                onClick = onToggleBookmark,
                modifier = Modifier.testTag("bookmark_button"),
                enabled = hasWebContent,
                tint = if (bookmarked && hasWebContent) {
                    MaterialTheme.colorScheme.primary
                } else {
                    Color.Unspecified
                }
            )
        }
        // The Box anchors the dropdowns to the More button; the menus are composed here and show
        // or hide through their visibility flag.
        Box(contentAlignment = Alignment.TopStart) {
            RemIconButton(
                icon = Icons.Outlined.MoreHoriz,
                contentDescription = "More",
                onClick = { showMore = true },
                modifier = Modifier.testTag("more_button")
            )

            // Only extensions that are enabled and declare a browser action are passed to the
            // menu; an empty list is passed through as is.
            val actionExtensions = installedExtensions.filter { it.enabled && it.hasBrowserAction }
            MoreMenu(
                showMore,
                { showMore = false },
                isTablet,
                hasWebContent,
                isLoading,
                bookmarked,
                onReloadOrStop,
                onToggleBookmark,
                // Without an active tab the menu treats the page as being in desktop mode.
                activeTab?.desktopMode ?: true,
                actionExtensions,
                onNewTab,
                onNewPrivateTab,
                onCloseActiveTab,
                onOpenCommandPalette,
                onOpenBookmarks,
                onOpenDownloads,
                onOpenHistory,
                onFindInPage,
                onSavePasswordFromForm,
                onAutofillFormClick,
                onOpenExtensions,
                onOpenSettings,
                { showSplitMenu = true },
                onToggleDesktopMode,
                onTriggerExtensionAction
            )
            // Only one SplitMenu exists at a time, because the phone copy below is gated on the
            // opposite condition. Both share showSplitMenu. On tablets it opens from the More
            // menu's split callback and hangs off the More button.
            if (isTablet) {
                SplitMenu(
                    showSplitMenu,
                    { showSplitMenu = false },
                    uiState,
                    onSelectLayout,
                    onSplit,
                    onSwapPanes,
                    onSetSplitPreset,
                    onClosePane
                )
            }
        }

        if (!isTablet) {
            Box(
                modifier = Modifier.padding(start = 4.dp, end = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                SplitButton(
                    uiState.isSplit,
                    { showSplitMenu = true }
                )
                SplitMenu(
                    showSplitMenu,
                    { showSplitMenu = false },
                    uiState,
                    onSelectLayout,
                    onSplit,
                    onSwapPanes,
                    onSetSplitPreset,
                    onClosePane
                )
            }
        }
    }
}
