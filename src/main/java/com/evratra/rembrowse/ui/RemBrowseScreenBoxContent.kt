/*
 * Lays out the whole browser window inside a BoxWithConstraints: a vertical tab rail on wide,
 * non-fullscreen layouts; a column with the top toolbar above the tiled pane grid; and, above
 * those, a tab-drag ghost, a bottom-centred stack of notice bars and an extension popup. Data
 * flows in only through the constructor values. User actions flow out through lambdas and small
 * function objects that call the view models or flip flags on BrowserChromeState. Those flags (tab
 * switcher, command palette, bookmarks, pending content focus, tab search focus) are written by
 * callbacks here and read back on the next composition, which is how the overlays open and close.
 * Within each Box, children declared later draw above earlier ones, so the order of the calls
 * below decides what covers what.
 */
package com.evratra.rembrowse.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.DownloadsUiState
import com.evratra.rembrowse.model.ExtensionsUiState
import com.evratra.rembrowse.model.FindInPageState
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.model.PageContextMenu
import com.evratra.rembrowse.model.PermissionRequest
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SitePermissionEntry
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
 * The browser chrome: composable content for a BoxWithConstraints, passed as that box's content
 * lambda. It is built from the current values on each composition of the screen.
 */
internal class RemBrowseScreenBoxContent(
    private val tabDrag: TabDragState,
    private val extensionsState: ExtensionsUiState,
    private val fullscreen: Boolean,
    private val browserViewModel: BrowserViewModel,
    private val extensionsViewModel: ExtensionsViewModel,
    private val chrome: BrowserChromeState,
    private val closeTabSwitcher: () -> Unit,
    private val openNewTab: () -> Unit,
    private val openExtensions: () -> Unit,
    private val browserState: BrowserUiState,
    private val closeActiveTab: () -> Unit,
    private val openDownloads: () -> Unit,
    private val openHistory: () -> Unit,
    private val openFindInPage: () -> Unit,
    private val openSettings: (SettingsSection?) -> Unit,
    private val printPage: () -> Unit,
    private val takeScreenshot: () -> Unit,
    private val openTerminal: (TerminalTarget) -> Unit,
    private val terminalAddress: String?,
    private val onFocusWebContent: (String) -> Unit,
    private val paneViewport: @Composable (BrowserTab, Modifier) -> Unit,
    private val terminalViewModel: TerminalViewModel?,
    private val versionName: String,
    private val downloadsViewModel: DownloadsViewModel,
    private val settingsActions: SettingsActions,
    private val extensionActions: ExtensionsPanelActions,
    private val downloadActions: DownloadsPanelActions,
    private val historyActions: HistoryActions,
    private val updatesState: UpdatesUiState?,
    private val updateActions: UpdateActions?,
    private val terminalState: TerminalUiState?,
    private val terminalActions: TerminalSettingsActions?,
    private val sitePermissionActions: SitePermissionActions,
    private val downloadsState: DownloadsUiState,
    private val history: List<HistoryEntry>,
    private val sitePermissions: List<SitePermissionEntry>,
    private val findActions: FindInPageActions,
    private val pageMenu: PageContextMenu?,
    private val clipboard: ClipboardManager,
    private val onCopyImage: (String, String?) -> Unit,
    private val permissionRequests: List<PermissionRequest>,
    private val findInPage: FindInPageState?,
    private val updatesViewModel: UpdatesViewModel?,
    private val openDownload: (String) -> Unit,
    private val extensionPopupContent: @Composable (Modifier) -> Unit,
) {
    // The scope parameter is what ties this object to the BoxWithConstraints. It supplies maxWidth
    // for the compact decision and the receiver that align and TabDragGhost need. Every value read
    // here was captured at construction, so nothing changes until a new instance is built and
    // invoked.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
            // A single width test drives the whole layout. When compact is true, the rail is
            // dropped, the grid is unframed, the switcher is not shown as a pane and loses its
            // padding, and the extension popup is not anchored to the rail. Because maxWidth comes
            // from the incoming constraints, resizing or rotating the window re-evaluates it.
            val compact = boxScope.maxWidth < RemDimens.compactWidth
            // The filter is cached against the installed list and rerun only when that key
            // changes. Example: with three extensions installed, one disabled and one without a
            // browser action, the rail receives just one. Only the rail uses this filtered list;
            // the top bar and the popup icon lookup use the full installed list.
            val browserExtensions = remember(extensionsState.installedExtensions) {
                extensionsState.installedExtensions.filter { ext ->
                    ext.enabled && ext.hasBrowserAction
                }
            }
            // The row fills the box. The rail, when present, takes its own width on the left, and
            // the column takes whatever remains.
            Row(Modifier.fillMaxSize()) {
                // Vertical tab rail on wide layouts.
                if (!compact && !fullscreen) {
                    // Selecting a tab or opening a bookmark, in the current tab or a new one, also
                    // calls closeTabSwitcher, so the switcher overlay does not stay on top of the
                    // newly shown content. The switcher button only toggles the flag. The drag
                    // state passed here is the same one given to the grid and the ghost, so a drag
                    // started in the rail can end on a pane.
                    TabRail(
                        state = browserState,
                        onToggleSwitcher = { chrome.showTabSwitcher = !chrome.showTabSwitcher },
                        onSelect = { id ->
                            browserViewModel.selectTab(id)
                            closeTabSwitcher()
                        },
                        onClose = CloseTabFunction(browserViewModel),
                        onCloseOthers = CloseOtherTabsFunction(browserViewModel),
                        onAssignTabToPane = AssignTabToPaneFunction(browserViewModel),
                        onClosePane = ClosePaneFunction(browserViewModel),
                        onDropTabOnPane = DropTabOnPaneFunction(browserViewModel),
                        onNewTab = openNewTab,
                        onOpenBookmark = { url ->
                            browserViewModel.openBookmark(url)
                            closeTabSwitcher()
                        },
                        onOpenBookmarkNewTab = { url ->
                            browserViewModel.openBookmarkInNewTab(url)
                            closeTabSwitcher()
                        },
                        onRemoveBookmark = RemoveBookmarkFunction(browserViewModel),
                        tabDragState = tabDrag,
                        extensions = browserExtensions,
                        activePopupExtensionId = extensionsState.activePopup?.extensionId,
                        onExtensionAction = TriggerBrowserActionFunction(extensionsViewModel),
                        onManageExtensions = openExtensions,
                    )
                }
                // weight(1f) gives this column all the width left after the rail, or the full row
                // when the rail is absent. Submitting the address bar hides the tab switcher
                // before navigating, so the loaded page is not covered. Opening settings from the
                // toolbar passes null, meaning no particular section, unlike the update notice,
                // which asks for ABOUT.
                Column(Modifier.weight(1f)) {
                    // Global browser toolbar, hidden in fullscreen.
                    if (!fullscreen) BrowserTopBar(
                        uiState = browserState,
                        compact = compact,
                        installedExtensions = extensionsState.installedExtensions,
                        addressBarFocusRequester = chrome.addressBarFocusRequester,
                        onAddressBarChange = AddressBarChangeReference(browserViewModel),
                        onAddressBarFocusChange = AddressBarFocusChangeReference(browserViewModel),
                        onSubmitAddressBar = {
                            chrome.showTabSwitcher = false
                            browserViewModel.submitAddressBar()
                        },
                        onLeaveAddressBar = FocusContentFunction(chrome),
                        onBack = { browserViewModel.goBack() },
                        onForward = { browserViewModel.goForward() },
                        onReloadOrStop = { browserViewModel.reloadOrStop() },
                        onToggleBookmark = ToggleBookmarkFunction(browserViewModel),
                        onToggleDesktopMode = { browserViewModel.toggleDesktopMode() },
                        onSelectLayout = SetLayoutModeFunction(browserViewModel),
                        onSplit = SplitCurrentTabFunction(browserViewModel),
                        onSwapPanes = SwapFocusedPaneFunction(browserViewModel),
                        onSetSplitPreset = SetSplitPresetFunction(browserViewModel),
                        onClosePane = { browserViewModel.closePane() },
                        onNewTab = openNewTab,
                        onCloseActiveTab = closeActiveTab,
                        onOpenTabSwitcher = { chrome.showTabSwitcher = !chrome.showTabSwitcher },
                        onOpenCommandPalette = { chrome.showCommandPalette = true },
                        onOpenBookmarks = { chrome.showBookmarks = true },
                        onOpenDownloads = openDownloads,
                        onOpenHistory = openHistory,
                        onFindInPage = openFindInPage,
                        onOpenExtensions = openExtensions,
                        onOpenSettings = { openSettings(null) },
                        onTriggerExtensionAction = TriggerBrowserActionFunction(extensionsViewModel),
                        onPrint = printPage,
                        onScreenshot = takeScreenshot,
                        onOpenTerminal = { openTerminal(TerminalTarget.Picker) },
                        terminalAddress = terminalAddress,
                    )
                    // weight(1f) gives the content area the height left below the toolbar; in
                    // fullscreen the toolbar is skipped, so the grid gets the full height. The
                    // overlays object is built before the grid so that the paneOverlay lambda can
                    // capture it. Only the four values wrapped in rememberUpdatedState are read
                    // later through State; the remaining arguments are fixed for this composition.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Declared before the switcher so the switcher draws above the panes.
                        // Internal pages and per-pane toolbars get fresh State values on every
                        // recomposition of this scope.
                        // The overlays read the latest menu, requests and find state when they run.
                        val overlays = TiledBrowserGridOverlays(
                            chrome,
                            browserViewModel,
                            findActions,
                            rememberUpdatedState(pageMenu),
                            clipboard,
                            onCopyImage,
                            takeScreenshot,
                            rememberUpdatedState(permissionRequests),
                            rememberUpdatedState(findInPage),
                            rememberUpdatedState(browserState),
                        )
                        // Focus handoff works in two steps. chrome.pendingContentFocus tells the
                        // grid that web content should take focus, and the grid clears the flag
                        // through onContentFocusHandled once done, so each request is consumed
                        // once. internalPage builds a fresh RemBrowseScreenPageContent from the
                        // current values on every call and immediately invokes it with the pane
                        // and modifier. paneOverlay forwards the grid's receiver scope and the
                        // pane's tab to the overlays object.
                        TiledBrowserGrid(
                            uiState = browserState,
                            framed = !compact,
                            onFocusPane = FocusPaneReference(browserViewModel),
                            onResizeSplit = SetSplitRatioReference(browserViewModel),
                            onCommitSplit = CommitSplitRatiosReference(browserViewModel),
                            onResetSplit = ResetSplitReference(browserViewModel),
                            onReloadPane = ReloadOrStopReference(browserViewModel),
                            contentFocusRequested = chrome.pendingContentFocus,
                            onContentFocusHandled = { chrome.pendingContentFocus = false },
                            onFocusWebContent = onFocusWebContent,
                            // Internal pages (settings, extensions, downloads, history,
                            // terminal, site permissions) rendered inside a pane.
                            internalPage = { pane, modifier ->
                                RemBrowseScreenPageContent(
                                    terminalViewModel,
                                    browserViewModel,
                                    openSettings,
                                    extensionsViewModel,
                                    versionName,
                                    downloadsViewModel,
                                    settingsActions,
                                    extensionActions,
                                    downloadActions,
                                    historyActions,
                                    updatesState,
                                    updateActions,
                                    terminalState,
                                    terminalActions,
                                    sitePermissionActions,
                                    browserState,
                                    extensionsState,
                                    downloadsState,
                                    history,
                                    sitePermissions,
                                )(pane, modifier)
                            },
                            paneViewport = paneViewport,
                            dragState = tabDrag,
                            paneOverlay = { tab -> overlays(this, tab) },
                        )
                        // Tab switcher overlays the content area and reports its capture region.
                        if (chrome.showTabSwitcher && !fullscreen) {
                            // Both this call and the reportCaptureRegion modifier below use the
                            // key "tab_switcher", so they refer to the same region; keep the two
                            // strings identical. Both calls sit inside the visibility check, so
                            // they are composed only while the switcher is shown.
                            CaptureRegionLifetime(chrome.screenCapture, "tab_switcher")
                            // On wide layouts the switcher is shown as a pane and inset 6dp from
                            // the end and bottom edges. On compact layouts it takes the content
                            // area with a bare modifier. The search box's focus state is mirrored
                            // into chrome.isTabSearchFocused. Focus requests arrive through
                            // chrome.tabSearchFocusRequests, so other code can move focus to the
                            // search field without holding a reference to it.
                            TabSwitcher(
                                uiState = browserState,
                                isPane = !compact,
                                onSelectTab = { id ->
                                    browserViewModel.selectTab(id)
                                    closeTabSwitcher()
                                },
                                onCloseTab = CloseTabReference(browserViewModel),
                                onNewTab = openNewTab,
                                onDismiss = closeTabSwitcher,
                                modifier = (if (compact) Modifier else Modifier.padding(end = 6.dp, bottom = 6.dp))
                                    .reportCaptureRegion(
                                        chrome.screenCapture,
                                        "tab_switcher",
                                        1,
                                    ),
                                onSearchFocusChange = { focused -> chrome.isTabSearchFocused = focused },
                                searchFocusRequests = chrome.tabSearchFocusRequests,
                            )
                        }
                    }
                }
            }
            // Declared after the row and outside it, so the ghost draws above the rail, grid and
            // switcher. It needs the box scope as receiver and the current tab list.
            with(boxScope) { TabDragGhost(tabDrag, browserState.tabs) }
            // Status notices (update, download, screenshot) at the bottom center.
            Column(
                modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // takeIf turns the notice into null in fullscreen, which hides the bar while the
                // notice stays in the updates state; a null updatesState also yields null.
                // Accepting the update calls the view model only when one exists and then always
                // opens the ABOUT section of settings. Without an updates view model, only the
                // settings page opens.
                UpdateNoticeBar(
                    update = updatesState?.notice.takeIf { !fullscreen },
                    onUpdate = { updatesViewModel?.acceptNotice(); openSettings(SettingsSection.ABOUT) },
                    onDismiss = { updatesViewModel?.dismissNotice() },
                )
                // The bar shows both the download notice and the downloads error message.
                // Dismissing it clears both, so neither reappears on the next composition. Opening
                // a download passes the id the bar supplies straight to openDownload.
                DownloadNoticeBar(
                    notice = downloadsState.notice,
                    error = downloadsState.message,
                    onOpen = openDownload,
                    onShowDownloads = openDownloads,
                    onDismiss = { downloadsViewModel.dismissNotice(); downloadsViewModel.clearMessage() },
                )
                // The screenshot notice comes from the screen capture state on chrome, the same
                // state object that holds the capture regions reported above, and is dismissed
                // through that object.
                ScreenshotNoticeBar(
                    notice = chrome.screenCapture.notice,
                    onDismiss = DismissNoticeAction(chrome.screenCapture),
                )
            }
            // Composed last, so the dialog draws above everything else in the box. It appears only
            // while an extension popup is active. Its icon is found by matching the popup's
            // extension id against the full installed list and is null when no installed extension
            // matches. On wide layouts the dialog is anchored to the rail.
            extensionsState.activePopup?.let { popup ->
                ExtensionPopupDialog(
                    popup = popup,
                    onDismiss = DismissPopupAction(extensionsViewModel),
                    popupContent = extensionPopupContent,
                    icon = extensionsState.installedExtensions.firstOrNull { it.id == popup.extensionId }?.icon,
                    anchorToRail = !compact,
                )
            }
    }
}
