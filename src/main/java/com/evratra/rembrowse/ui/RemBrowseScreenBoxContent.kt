package com.evratra.rembrowse.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.FindInPageUiState
import com.evratra.rembrowse.model.HistoryUiState
import com.evratra.rembrowse.model.PageMenuUiState
import com.evratra.rembrowse.model.PermissionRequestsUiState
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SitePermissionsUiState
import com.evratra.rembrowse.model.TerminalTarget
import com.evratra.rembrowse.model.UpdatesUiState
import com.evratra.rembrowse.ui.components.BrowserTopBar
import com.evratra.rembrowse.ui.components.CaptureRegionLifetime
import com.evratra.rembrowse.ui.components.DownloadNoticeBar
import com.evratra.rembrowse.ui.components.DownloadsPanelActions
import com.evratra.rembrowse.ui.components.ExtensionPopupDialog
import com.evratra.rembrowse.ui.components.ExtensionsPanelActions
import com.evratra.rembrowse.ui.components.FindInPageActions
import com.evratra.rembrowse.ui.components.HistoryActions
import com.evratra.rembrowse.ui.components.ScreenshotNoticeBar
import com.evratra.rembrowse.ui.components.SettingsActions
import com.evratra.rembrowse.ui.components.SitePermissionActions
import com.evratra.rembrowse.ui.components.TabDragGhost
import com.evratra.rembrowse.ui.components.TabDragState
import com.evratra.rembrowse.ui.components.TabRail
import com.evratra.rembrowse.ui.components.TabSwitcher
import com.evratra.rembrowse.ui.components.TerminalSettingsActions
import com.evratra.rembrowse.ui.components.TiledBrowserGrid
import com.evratra.rembrowse.ui.components.UpdateActions
import com.evratra.rembrowse.ui.components.UpdateNoticeBar
import com.evratra.rembrowse.ui.components.reportCaptureRegion
import com.evratra.rembrowse.ui.theme.RemDimens
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import com.evratra.rembrowse.viewmodel.DownloadsViewModel
import com.evratra.rembrowse.viewmodel.ExtensionsViewModel
import com.evratra.rembrowse.viewmodel.TerminalUiState
import com.evratra.rembrowse.viewmodel.TerminalViewModel
import com.evratra.rembrowse.viewmodel.UpdatesViewModel

/**
 * Composable content for a BoxWithConstraints, passed as that box's content lambda. The State
 * holders are kept unread and read through .value inside invoke. Those reads happen during
 * composition, so a change to any of them recomposes this content.
 */
internal class RemBrowseScreenBoxContent(
    private val tabDrag: TabDragState,
    private val extensionsState: State<ExtensionsUiState>,
    private val fullscreen: Boolean,
    private val browserViewModel: BrowserViewModel,
    private val extensionsViewModel: ExtensionsViewModel,
    private val chrome: BrowserChromeState,
    private val closeTabSwitcher: () -> Unit,
    private val openNewTab: () -> Unit,
    private val openExtensions: () -> Unit,
    private val browserState: State<BrowserUiState>,
    private val closeActiveTab: () -> Unit,
    private val openDownloads: () -> Unit,
    private val openHistory: () -> Unit,
    private val openFindInPage: () -> Unit,
    private val openSettings: (SettingsSection?) -> Unit,
    private val printPage: () -> Unit,
    private val takeScreenshot: () -> Unit,
    private val openTerminal: (TerminalTarget) -> Unit,
    private val terminalAddress: String,
    private val onFocusWebContent: (Boolean) -> Unit,
    private val paneViewport: (String, Int, Int, Int) -> Unit,
    private val terminalViewModel: TerminalViewModel,
    private val versionName: String,
    private val downloadsViewModel: DownloadsViewModel,
    private val settingsActions: SettingsActions,
    private val extensionActions: ExtensionsPanelActions,
    private val downloadActions: DownloadsPanelActions,
    private val historyActions: HistoryActions,
    private val updatesState: UpdatesUiState?,
    private val updateActions: UpdateActions,
    private val terminalState: TerminalUiState,
    private val terminalActions: TerminalSettingsActions,
    private val sitePermissionActions: SitePermissionActions,
    private val downloadsState: State<DownloadsUiState>,
    private val history: State<HistoryUiState>,
    private val sitePermissions: State<SitePermissionsUiState>,
    private val findActions: FindInPageActions,
    private val pageMenu: State<PageMenuUiState>,
    private val clipboard: ClipboardManager,
    private val onCopyImage: (Bitmap?, String?) -> Unit,
    private val permissionRequests: State<PermissionRequestsUiState>,
    private val findInPage: State<FindInPageUiState>,
    private val updatesViewModel: UpdatesViewModel?,
    private val openDownload: (String) -> Unit,
    private val extensionPopupContent: (String?, onClientReady: (ClientChromeChannel, () -> Unit) -> Unit, onRemoteNavigation: (String, isInPageNavigation: Boolean) -> Unit) -> Unit,
) : @Composable BoxWithConstraintsScope.() -> Unit {
    // boxScope is the receiver of the enclosing BoxWithConstraints. Its maxWidth drives the
    // compact layout, and its align modifier positions the notice column.
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
            // Widths strictly below RemDimens.compactWidth are compact. A width exactly equal to
            // it gets the wide layout with the tab rail.
            val compact = boxScope.maxWidth < RemDimens.compactWidth
            // The filter reruns only when installedExtensions compares unequal to the previous
            // key. An extension whose enabled or action flag changes must therefore arrive as a
            // different list, or the rail keeps the old filtered result.
            val browserExtensions = remember(extensionsState.value.installedExtensions) {
                // Only enabled extensions with a browser action reach the rail. The top bar below
                // receives the full installed list unfiltered.
                extensionsState.value.installedExtensions.filter { ext ->
                    ext.enabled && ext.hasBrowserAction
                }
            }
            // Children of the outer Box draw in declaration order. This Row comes first, so the
            // drag ghost, the notices and the extension popup declared after it all draw on top of
            // it.
            Row(Modifier.fillMaxSize()) {
                // Vertical tab rail on wide layouts.
                if (!compact && !fullscreen) {
                    // Selecting a tab or opening a bookmark also closes the switcher. That way the
                    // switcher never stays open over the page just chosen. Closing a tab or
                    // dragging one leaves the switcher as it is.
                    TabRail(
                        state = browserState.value,
                        onToggleSwitcher = { chrome.showTabSwitcher = !chrome.showTabSwitcher },
                        onSelect = { id ->
                            browserViewModel.selectTab(id)
                            closeTabSwitcher()
                        },
                        onClose = browserViewModel::closeTab,
                        onToggleGroup = browserViewModel::toggleTabGroupCollapsed,
                        onRenameGroup = browserViewModel::renameTabGroup,
                        onNewTab = openNewTab,
                        onOpenBookmark = { url ->
                            browserViewModel.openBookmark(url)
                            closeTabSwitcher()
                        },
                        onOpenBookmarkNewTab = { url ->
                            browserViewModel.openBookmarkInNewTab(url)
                            closeTabSwitcher()
                        },
                        onRemoveBookmark = browserViewModel::removeBookmark,
                        onReloadPane = browserViewModel::reloadPane,
                        tabDragState = tabDrag,
                        onDragEnd = browserViewModel::moveTab,
                        extensions = browserExtensions,
                        activePopupExtensionId = extensionsState.value.activePopup?.extensionId,
                        onExtensionAction = extensionsViewModel::showExtensionPopup,
                        onManageExtensions = openExtensions,
                    )
                }
                // weight(1f) gives this column all the width left after the rail. When the rail is
                // absent, that is the full row.
                Column(Modifier.weight(1f)) {
                    // Global browser toolbar, hidden in fullscreen.
                    if (!fullscreen) BrowserTopBar(
                        state = browserState.value,
                        compact = compact,
                        extensions = extensionsState.value.installedExtensions,
                        addressFocusRequester = chrome.addressBarFocusRequester,
                        onAddressBarChange = browserViewModel::setAddressBarValue,
                        onAddressBarFocusChanged = browserViewModel::setAddressBarFocused,
                        onSubmitAddress = {
                            chrome.showTabSwitcher = false
                            browserViewModel.submitAddressBar()
                        },
                        onFocusAddressBar = chrome::focusAddressBar,
                        onBack = { browserViewModel.goBack() },
                        onForward = { browserViewModel.goForward() },
                        onReloadOrStop = { browserViewModel.reloadOrStop() },
                        onToggleBookmark = browserViewModel::toggleBookmark,
                        onToggleDesktopMode = { browserViewModel.toggleDesktopMode() },
                        onToggleAdBlocking = browserViewModel::toggleAdBlocking,
                        onSetAdBlockMode = browserViewModel::setAdBlockMode,
                        onToggleLeader = browserViewModel::toggleLeaderPane,
                        onToggleTrueFullscreen = browserViewModel::toggleTrueFullscreen,
                        onClosePane = { browserViewModel.closePane() },
                        onNewTab = openNewTab,
                        onCloseTab = closeActiveTab,
                        onToggleTabSwitcher = { chrome.showTabSwitcher = !chrome.showTabSwitcher },
                        onCommandPalette = { chrome.showCommandPalette = true },
                        onBookmarks = { chrome.showBookmarks = true },
                        onDownloads = openDownloads,
                        onHistory = openHistory,
                        onFindInPage = openFindInPage,
                        onOpenExtensions = openExtensions,
                        onOpenSettings = { openSettings(null) },
                        onExtensionAction = extensionsViewModel::showExtensionPopup,
                        onPrint = printPage,
                        onScreenshot = takeScreenshot,
                        onOpenTerminal = { openTerminal(TerminalTarget.Picker) },
                        terminalAddress = terminalAddress,
                    )
                    // Takes the height remaining below the top bar. The grid and the tab switcher
                    // share this box, so the switcher is confined to the content area and never
                    // covers the toolbar.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Declared before the switcher so the switcher draws above the panes.
                        // Internal pages and per-pane toolbars get fresh State values on every
                        // recomposition of this scope.
                        TiledBrowserGrid(
                            state = browserState.value,
                            compact = compact,
                            onPaneFocus = browserViewModel::setActivePane,
                            onMoveFocus = browserViewModel::movePaneFocus,
                            onPaneLoadingChanged = browserViewModel::setPaneLoading,
                            onPanePageChanged = browserViewModel::setPanePage,
                            onPaneSslStateChanged = browserViewModel::setPaneSslState,
                            focusPendingPane = chrome.pendingContentFocus,
                            onPaneFocusConsumed = { chrome.pendingContentFocus = false },
                            onPaneInteracted = onFocusWebContent,
                            // Internal pages (settings, extensions, downloads, history,
                            // terminal, site permissions) rendered inside a pane.
                            internalPageContent = { pane ->
                                InternalPageContent(
                                    pane = pane,
                                    terminalViewModel = terminalViewModel,
                                    browserViewModel = browserViewModel,
                                    openSettings = openSettings,
                                    extensionsViewModel = extensionsViewModel,
                                    versionName = versionName,
                                    downloadsViewModel = downloadsViewModel,
                                    settingsActions = settingsActions,
                                    extensionActions = extensionActions,
                                    downloadActions = downloadActions,
                                    historyActions = historyActions,
                                    updatesState = updatesState,
                                    updateActions = updateActions,
                                    terminalState = terminalState,
                                    terminalActions = terminalActions,
                                    sitePermissionActions = sitePermissionActions,
                                    browserState = browserState.value,
                                    extensionsState = extensionsState.value,
                                    downloadsState = downloadsState.value,
                                    history = history.value,
                                    sitePermissions = sitePermissions.value,
                                )
                            },
                            onPaneViewport = paneViewport,
                            dragState = tabDrag,
                            toolbarContent = { paneId, findVisible ->
                                PaneToolbarContent(
                                    paneId = paneId,
                                    findVisible = findVisible,
                                    chrome = chrome,
                                    browserViewModel = browserViewModel,
                                    findActions = findActions,
                                    pageMenu = pageMenu.value,
                                    clipboard = clipboard,
                                    onCopyImage = onCopyImage,
                                    onScreenshot = takeScreenshot,
                                    permissionRequests = permissionRequests.value,
                                    findInPage = findInPage.value,
                                    browserState = browserState.value,
                                )
                            },
                        )
                        // Tab switcher overlays the content area and reports its capture region.
                        if (chrome.showTabSwitcher && !fullscreen) {
                            // Composed only while the switcher is shown, so the region's lifetime
                            // follows the switcher's visibility. Its "tab_switcher" key must match
                            // the key passed to reportCaptureRegion below.
                            CaptureRegionLifetime(chrome.screenCapture, "tab_switcher")
                            // On wide layouts the switcher is inset 6dp from the end and bottom
                            // edges. On compact layouts it has no inset. The region reported for
                            // capture is measured after this padding is applied.
                            TabSwitcher(
                                state = browserState.value,
                                desktop = !compact,
                                onSelect = { id ->
                                    browserViewModel.selectTab(id)
                                    closeTabSwitcher()
                                },
                                onClose = browserViewModel::closeTab,
                                onNewTab = openNewTab,
                                onDismiss = closeTabSwitcher,
                                modifier = (if (compact) Modifier else Modifier.padding(end = 6.dp, bottom = 6.dp))
                                    .reportCaptureRegion(
                                        chrome.screenCapture,
                                        "tab_switcher",
                                        1,
                                    ),
                                onSearchFocusedChanged = { focused -> chrome.tabSearchFocused = focused },
                                focusSearchRequests = chrome.tabSearchFocusRequests,
                            )
                        }
                    }
                }
            }
            // Placed after the Row so a dragged tab's ghost draws above both the rail and the
            // grid. It gets boxScope for the box's size and the current tab list for what to draw.
            TabDragGhost(boxScope, tabDrag, browserState.value.tabs)
            // Status notices (update, download, screenshot) at the bottom center.
            Column(
                modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // In fullscreen the notice becomes null and is not shown, while download and
                // screenshot notices still appear. Install accepts the notice, then opens the
                // About settings. If updatesViewModel is null, install only opens settings and
                // dismiss does nothing.
                UpdateNoticeBar(
                    notice = updatesState?.notice.takeIf { !fullscreen },
                    onInstall = { updatesViewModel?.acceptNotice(); openSettings(SettingsSection.ABOUT) },
                    onDismiss = { updatesViewModel?.dismissNotice() },
                )
                // Dismiss clears both the notice and the message. Clearing only one would leave
                // the bar with something to show.
                DownloadNoticeBar(
                    notice = downloadsState.value.notice,
                    message = downloadsState.value.message,
                    onOpen = openDownload,
                    onOpenDownloads = openDownloads,
                    onDismiss = { downloadsViewModel.dismissNotice(); downloadsViewModel.clearMessage() },
                )
                // The screenshot notice lives on chrome.screenCapture, not in a view model.
                // Dismissal clears it there.
                ScreenshotNoticeBar(
                    notice = chrome.screenCapture.notice,
                    onDismiss = chrome.screenCapture::clearNotice,
                )
            }
            // Declared last, so the popup draws above every other child of the box. The icon is
            // null when no installed extension matches the popup's id. On wide layouts the popup
            // anchors to the right.
            extensionsState.value.activePopup?.let { popup ->
                ExtensionPopupDialog(
                    popup = popup,
                    onDismiss = extensionsViewModel::dismissExtensionPopup,
                    content = extensionPopupContent,
                    icon = extensionsState.value.installedExtensions.firstOrNull { it.id == popup.extensionId }?.icon,
                    anchorRightWhenDesktop = !compact,
                )
            }
    }
}
