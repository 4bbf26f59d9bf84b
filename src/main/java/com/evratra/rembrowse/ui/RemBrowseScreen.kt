/*
 * Builds the browser's top-level screen. It collects state flows from the browser, extensions and
 * downloads view-models, and from the updates and terminal view-models when present. It wraps
 * view-model methods in remembered action bundles and lambdas and hands them, with that state, to
 * the box content composed inside BoxWithConstraints. The mutable BrowserChromeState is shared by
 * every action and overlay, so flags such as showTabSwitcher decide both which back handler is
 * live and where focus goes. After the main content it layers the screen-capture flow, focus
 * restore, the command palette, go-to-address, bookmarks, print preview and page, download and
 * extension prompts, each only while its state is set.
 */
package com.evratra.rembrowse.ui

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewSidebar
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.ScreenshotMonitor
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evratra.rembrowse.engine.PointerDevices
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.DownloadItem
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PxRect
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.TerminalTarget
import com.evratra.rembrowse.model.TerminalUrls
import com.evratra.rembrowse.ui.components.BookmarksDialog
import com.evratra.rembrowse.ui.components.CaptureRegions
import com.evratra.rembrowse.ui.components.CommandPalette
import com.evratra.rembrowse.ui.components.DownloadPromptDialog
import com.evratra.rembrowse.ui.components.DownloadsPanelActions
import com.evratra.rembrowse.ui.components.ExtensionInstallPromptDialog
import com.evratra.rembrowse.ui.components.ExtensionsPanelActions
import com.evratra.rembrowse.ui.components.FindInPageActions
import com.evratra.rembrowse.ui.components.FocusBeforeCapture
import com.evratra.rembrowse.ui.components.GoToAddressDialog
import com.evratra.rembrowse.ui.components.HistoryActions
import com.evratra.rembrowse.ui.components.PagePromptDialog
import com.evratra.rembrowse.ui.components.PaletteCommand
import com.evratra.rembrowse.ui.components.PaletteHost
import com.evratra.rembrowse.ui.components.PrintScreen
import com.evratra.rembrowse.ui.components.ScreenCaptureOverlay
import com.evratra.rembrowse.ui.components.ScreenCaptureState
import com.evratra.rembrowse.ui.components.ScreenshotResult
import com.evratra.rembrowse.ui.components.SettingsActions
import com.evratra.rembrowse.ui.components.SitePermissionActions
import com.evratra.rembrowse.ui.components.TabDragState
import com.evratra.rembrowse.ui.components.TerminalSettingsActions
import com.evratra.rembrowse.ui.components.UpdateActions
import com.evratra.rembrowse.ui.components.sendPdfToPrinter
import com.evratra.rembrowse.ui.theme.RemDimens
import com.evratra.rembrowse.util.UrlResolver
import com.evratra.rembrowse.viewmodel.BrowserViewModel
import com.evratra.rembrowse.viewmodel.DownloadsViewModel
import com.evratra.rembrowse.viewmodel.ExtensionsViewModel
import com.evratra.rembrowse.viewmodel.TerminalUiState
import com.evratra.rembrowse.viewmodel.TerminalViewModel
import com.evratra.rembrowse.viewmodel.UpdatesViewModel
import java.lang.ref.WeakReference
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Top-level browser screen: collects the view-models' state and wires their
 * actions into the browser chrome, dialogs and overlays.
 */
@Composable
fun RemBrowseScreen(
    browserViewModel: BrowserViewModel,
    extensionsViewModel: ExtensionsViewModel,
    downloadsViewModel: DownloadsViewModel,
    chrome: BrowserChromeState = remember { BrowserChromeState() },
    versionName: String = "",
    onPickLocalXpi: () -> Unit,
    onOpenDownload: (DownloadItem) -> Boolean = { false },
    onOpenDownloadsFolder: () -> Unit = {},
    onFocusWebContent: (String) -> Unit = {},
    onCopyImage: (String, String?) -> Unit = { _, _ -> },
    onPickFiles: (PagePrompt.FilePicker) -> Unit = {},
    updatesViewModel: UpdatesViewModel? = null,
    terminalViewModel: TerminalViewModel? = null,
    onCaptureScreen: suspend (PxRect) -> ScreenshotResult = { ScreenshotResult.Failed },
    paneViewport: @Composable (BrowserTab, Modifier) -> Unit,
    extensionPopupContent: @Composable (Modifier) -> Unit,
) {
    // Lifecycle-aware collection stops reading these flows while the lifecycle is below STARTED,
    // so the screen recomposes from live state only while it is visible.
    val uiState by browserViewModel.uiState.collectAsStateWithLifecycle()
    val extensionsState by extensionsViewModel.uiState.collectAsStateWithLifecycle()
    val downloadsState by downloadsViewModel.uiState.collectAsStateWithLifecycle()
    // Only a QWERTY hardware keyboard makes a new tab move focus to the address bar; see
    // newTabAction.
    val isQwertyKeyboard =
        LocalConfiguration.current.keyboard == Configuration.KEYBOARD_QWERTY
    // Keyed on a request counter, so each increment relaunches the effect; a count of zero or
    // below means no request has been made yet, and nothing is focused. Waiting one frame first
    // gives the address bar a chance to be composed.
    LaunchedEffect(chrome.addressFocusRequests) {
        if (chrome.addressFocusRequests <= 0) return@LaunchedEffect
        withFrameNanos { }
        // The address bar may not be attached yet; skip rather than crash.
        runCatching { chrome.addressBarFocusRequester.requestFocus() }
    }
    val context = LocalContext.current
    // Remembered per context, so the pointer-device check runs once per context and not on every
    // recomposition; a mouse attached later is seen only if the context changes.
    val hasHardwareMouse = remember(context) { PointerDevices.hasMouseOrTouchpad(context) }

    // With a mouse or touchpad attached, the system back is swallowed here
    BackHandler(hasHardwareMouse) { }

    // Back goes back in tab history, but not while the tab switcher is up:
    // back's job there is to dismiss it
    val canGoBack = !chrome.showTabSwitcher && uiState.canNavigateBack(uiState.activeTab)
    // Compose gives priority to the most recently composed enabled BackHandler, so the later
    // handlers for the tab switcher, fullscreen, find and capture win over this one while they are
    // enabled.
    BackHandler(canGoBack) { browserViewModel.goBack() }

    // Shared by the back handler, the palette and the dialogs: it hides the switcher and hands
    // focus back to the content, so focus is not left on a control that just disappeared.
    val closeTabSwitcher: () -> Unit = {
        chrome.showTabSwitcher = false
        chrome.focusContent()
    }
    BackHandler(chrome.showTabSwitcher, onBack = closeTabSwitcher)

    // Back exits fullscreen before it navigates
    val isFullscreen = uiState.fullscreenTabId != null
    // Registered after the tab-history handler, so in fullscreen the first back press leaves
    // fullscreen and a later one navigates.
    BackHandler(isFullscreen) { browserViewModel.exitFullscreen() }

    // Remembered without keys, so drag progress survives recomposition for as long as this screen
    // stays composed.
    val tabDragState = remember { TabDragState() }

    // The switcher is closed after the tab opens; focus moves to the address bar only with a
    // QWERTY keyboard, otherwise it stays where it was.
    val newTabAction: () -> Unit = {
        browserViewModel.openNewTab()
        chrome.showTabSwitcher = false
        if (isQwertyKeyboard) chrome.focusAddressBar()
    }
    // Does nothing when there is no active tab.
    val closeTabAction: () -> Unit = {
        uiState.activeTabId?.let { browserViewModel.closeTab(it) }
    }
    // A null section opens settings without choosing a section, as the palette's settings command
    // does.
    val settingsSectionAction: (SettingsSection?) -> Unit = { section ->
        chrome.showTabSwitcher = false
        browserViewModel.openSettings(section)
    }
    // Refreshes the installed list before the extensions section opens.
    val extensionsSettingsAction: () -> Unit = {
        extensionsViewModel.refreshInstalled()
        settingsSectionAction(SettingsSection.EXTENSIONS)
    }
    // Opens a terminal tab; any target but the picker connects right away
    val terminalOpenAction: (TerminalTarget) -> Unit = { target ->
        chrome.showTabSwitcher = false
        val id = browserViewModel.openTerminal(target)
        if (target != TerminalTarget.Picker && terminalViewModel != null) {
            // The id returned by openTerminal ties the connection to the tab just opened; a picker
            // tab is opened without connecting, and nothing connects when there is no terminal
            // view-model.
            terminalViewModel.connect(id, target)
        }
    }
    // Null without a terminal view-model; the flow is collected only when one exists.
    val terminalState = terminalViewModel?.uiState?.collectAsStateWithLifecycle()?.value
    // A title exists only when the active tab is a terminal; otherwise it is null. For a
    // saved-host tab whose id matches a loaded host, it reads "ssh " plus that host's address. It
    // falls back to "Terminal" when the hosts are not loaded or no host has that id.
    val terminalTitle = uiState.activeTab?.takeIf { it.isTerminal }?.let { tab ->
        when (val target = TerminalUrls.parse(tab.url)) {
            // A terminal URL that does not parse is titled like the picker.
            null, TerminalTarget.Picker -> "New terminal"
            is TerminalTarget.Address -> "ssh ${target.display}"
            is TerminalTarget.SavedHost -> terminalState?.hosts
                ?.firstOrNull { it.id == target.hostId }
                ?.let { "ssh ${it.address}" } ?: "Terminal"
        }
    }
    // Null without a terminal view-model
    val terminalActions = remember(terminalViewModel) {
        // Every callback forwards straight to the view-model except the third. It routes through
        // terminalOpenAction, so opening a saved host also closes the tab switcher and connects.
        terminalViewModel?.let { t ->
            TerminalSettingsActions(
                { host, password, clearPassword -> t.saveHost(host, password, clearPassword) },
                t::deleteHost,
                { host -> terminalOpenAction(TerminalTarget.SavedHost(host.id)) },
                t::generateKey,
                t::importKey,
                t::deleteKey,
                t::forgetKnownHost,
                t::setFontSize,
                t::setTheme,
                t::setFont,
                t::setCursorStyle,
                t::setSuggestions,
                t::setRememberCommands,
                t::clearCommandHistory,
            )
        }
    }
    // These three, like the extensions action, go through settingsSectionAction, so each one also
    // closes the tab switcher.
    val openDownloads: () -> Unit = { settingsSectionAction(SettingsSection.DOWNLOADS) }
    val openHistory: () -> Unit = { settingsSectionAction(SettingsSection.HISTORY) }
    val openSitePermissions: () -> Unit = { settingsSectionAction(SettingsSection.SITE_PERMISSIONS) }

    // Each of these flows feeds a separate part of the screen: history, the find bar, the page
    // menu, print preview and permissions.
    val historyState by browserViewModel.history.collectAsStateWithLifecycle()
    val findState by browserViewModel.findInPage.collectAsStateWithLifecycle()
    val pageMenuState by browserViewModel.pageMenu.collectAsStateWithLifecycle()
    val printState by browserViewModel.printPreview.collectAsStateWithLifecycle()
    val permissionRequests by browserViewModel.permissionRequests.collectAsStateWithLifecycle()
    val sitePermissions by browserViewModel.sitePermissions.collectAsStateWithLifecycle()
    // Remembered so the action identity stays stable across recompositions
    val sitePermissionActions = remember(browserViewModel) {
        // The permission-change callback unpacks the entry into origin, kind, new state and
        // embedded origin for the view-model.
        SitePermissionActions(
            browserViewModel::refreshSitePermissions,
            { entry, newState ->
                browserViewModel.setSitePermission(
                    entry.origin,
                    entry.kind,
                    newState,
                    entry.embeddedOrigin,
                )
            },
            browserViewModel::clearSitePermissions,
        )
    }
    // Read here and passed down, so the box content uses the clipboard of this composition.
    val clipboardManager = LocalClipboardManager.current
    // The close callback shuts the find bar and then returns focus to the content. The back
    // handler below reuses this same lambda.
    val findActions = remember(browserViewModel) {
        FindInPageActions(
            browserViewModel::updateFindQuery,
            browserViewModel::findNext,
            browserViewModel::findPrevious,
            browserViewModel::setFindMatchCase,
            { browserViewModel.closeFindInPage(); chrome.focusContent() },
        )
    }
    // Back closes Find in page
    BackHandler(findState != null && !isFullscreen && !chrome.showTabSwitcher, onBack = findActions.onClose)
    // Hides the tab switcher before asking the view-model to open find, as the settings and print
    // actions do.
    val openFindAction: () -> Unit = {
        chrome.showTabSwitcher = false
        browserViewModel.openFindInPage()
    }
    // Like openFindAction, it hides the switcher before calling the view-model.
    val printAction: () -> Unit = {
        chrome.showTabSwitcher = false
        browserViewModel.printPage()
    }
    // Only hands off to the shared capture state; the when on screenCapture.phase further down
    // reacts to what it does.
    val screenshotAction: () -> Unit = { chrome.screenCapture.start() }

    // Without an updates view-model, both the state and the actions stay null.
    val updatesState = updatesViewModel?.uiState?.collectAsStateWithLifecycle()?.value
    val updateActions = remember(updatesViewModel) {
        updatesViewModel?.let { u ->
            UpdateActions(
                u::checkNow,
                u::downloadAndInstall,
                u::cancelDownload,
                u::install,
                u::setCheckAutomatically,
            )
        }
    }
    // Remembered per view-model, so the bundle passed down keeps the same identity between
    // recompositions.
    val historyActions = remember(browserViewModel) {
        HistoryActions(
            browserViewModel::openHistoryEntry,
            browserViewModel::removeHistoryEntry,
            browserViewModel::clearHistory,
        )
    }
    // Keyed on both view-models because the ad-blocker toggle comes from the extensions
    // view-model, while all twelve other settings go to the browser view-model.
    val settingsActions = remember(browserViewModel, extensionsViewModel) {
        SettingsActions(
            browserViewModel::setDarkTheme,
            browserViewModel::setAccentColor,
            browserViewModel::setSearchEngine,
            browserViewModel::setRestoreTabsOnStartup,
            browserViewModel::setOpenNewTabsNextToCurrent,
            browserViewModel::setDesktopSiteByDefault,
            browserViewModel::setEnhancedPrivacy,
            extensionsViewModel::setAdBlockerEnabled,
            browserViewModel::setAskBeforeDownloading,
            browserViewModel::setKeepHistory,
            browserViewModel::setPageRendering,
            browserViewModel::setSwipeNavigation,
            browserViewModel::setReverseSwipeDirection,
        )
    }
    // The downloads view-model takes the id and the host's opener. That opener returns a Boolean,
    // and the default one returns false.
    val openDownload: (String) -> Unit = { id -> downloadsViewModel.open(id, onOpenDownload) }
    // Keyed on the host callbacks as well, so new lambdas from the caller rebuild the bundle.
    // openDownload is not a key, but it only reads downloadsViewModel and onOpenDownload, and both
    // of those are keys.
    val downloadActions = remember(downloadsViewModel, onOpenDownload, onOpenDownloadsFolder) {
        DownloadsPanelActions(
            openDownload,
            downloadsViewModel::cancel,
            downloadsViewModel::remove,
            downloadsViewModel::clearFinished,
            onOpenDownloadsFolder,
        )
    }
    // Keyed on onPickLocalXpi, so the bundle always holds the caller's current local-file picker.
    val extensionActions = remember(extensionsViewModel, onPickLocalXpi) {
        ExtensionsPanelActions(
            extensionsViewModel::selectTab,
            extensionsViewModel::onSearchQueryChange,
            extensionsViewModel::submitSearch,
            extensionsViewModel::installAddon,
            { uri -> extensionsViewModel.installFromUri(uri) },
            onPickLocalXpi,
            extensionsViewModel::setExtensionEnabled,
            extensionsViewModel::uninstallExtension,
            extensionsViewModel::triggerBrowserAction,
            extensionsViewModel::clearMessages,
        )
    }
    // Toggles the split: from a split view it returns to the single 1x1 layout, otherwise it
    // splits the current tab.
    val toggleSplitAction: () -> Unit = {
        if (uiState.isSplit) {
            browserViewModel.setLayoutMode(LayoutMode.SINGLE_1X1)
        } else {
            browserViewModel.splitCurrentTab(true)
        }
    }

    // Safe-drawing insets are dropped in fullscreen, so content may draw under the system bars
    // there.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .then(if (!isFullscreen) Modifier.safeDrawingPadding() else Modifier),
    ) {
        // RemBrowseScreenBoxContent returns a function that is invoked with this
        // BoxWithConstraints scope as its argument.
        RemBrowseScreenBoxContent(
            tabDragState,
            extensionsState,
            isFullscreen,
            browserViewModel,
            extensionsViewModel,
            chrome,
            closeTabSwitcher,
            newTabAction,
            extensionsSettingsAction,
            uiState,
            closeTabAction,
            openDownloads,
            openHistory,
            openFindAction,
            settingsSectionAction,
            printAction,
            screenshotAction,
            terminalOpenAction,
            terminalTitle,
            onFocusWebContent,
            paneViewport,
            terminalViewModel,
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
            downloadsState,
            historyState,
            sitePermissions,
            findActions,
            pageMenuState,
            clipboardManager,
            onCopyImage,
            permissionRequests,
            findState,
            updatesViewModel,
            openDownload,
            extensionPopupContent,
        )(this)
    }

    // The capture flow is driven by the phase. SELECTING draws the overlay, CAPTURING runs one
    // capture per generation, and IDLE draws nothing.
    val screenCapture = chrome.screenCapture
    when (screenCapture.phase) {
        ScreenCaptureState.Phase.SELECTING -> {
            // The overlay gets a region name. It is tab_switcher while the switcher shows outside
            // fullscreen, otherwise the active tab's pane, or null when no tab is active.
            val region = if (chrome.showTabSwitcher && !isFullscreen) {
                "tab_switcher"
            } else {
                uiState.activeTabId?.let { CaptureRegions.pane(it) }
            }
            ScreenCaptureOverlay(screenCapture, region)
        }
        ScreenCaptureState.Phase.CAPTURING -> {
            val area = screenCapture.area
            // With no area set, no capture is started and the phase is left as it is.
            if (area != null) {
                // Keying on generation starts one effect per capture, and the same generation is
                // passed back to finish with the result.
                val generation = screenCapture.generation
                LaunchedEffect(generation) {
                    // Let the overlay leave the screen before capturing
                    withFrameNanos { }
                    withFrameNanos { }
                    // If onCaptureScreen has not returned within 10,000 ms, withTimeoutOrNull
                    // cancels it and yields null, which is reported as Failed.
                    val result = withTimeoutOrNull(10_000L) { onCaptureScreen(area) }
                    screenCapture.finish(result ?: ScreenshotResult.Failed, generation)
                }
            }
        }
        ScreenCaptureState.Phase.IDLE -> {}
    }

    // Back cancels only during selection; while a capture is running, back falls through to the
    // other handlers.
    BackHandler(screenCapture.isSelecting) { screenCapture.cancel() }

    // Remember what had focus when the capture overlay opened and restore it
    // once the overlay closes
    val composeView = LocalView.current
    // A one-slot array serves as a mutable holder that survives recomposition but is not snapshot
    // state, so writing to it never triggers recomposition.
    val focusBeforeCapture = remember { arrayOfNulls<FocusBeforeCapture>(1) }
    // Runs on every change of isSelecting: entering selection records what had focus, and leaving
    // it restores that focus.
    LaunchedEffect(screenCapture.isSelecting) {
        if (screenCapture.isSelecting) {
            // Reads the view-model's current value at the moment selection starts, not the value
            // from the composition that launched the effect.
            val current = browserViewModel.uiState.value
            val focused = composeView.rootView.findFocus()
            // The checks run in order. Tab search wins over the address bar, which wins over any
            // focused view other than the compose view itself. When none match, an open switcher
            // records Nothing and otherwise Page is recorded.
            focusBeforeCapture[0] = when {
                chrome.showTabSwitcher && chrome.isTabSearchFocused -> FocusBeforeCapture.TabSearch
                current.isAddressBarFocused -> FocusBeforeCapture.AddressBar(current.addressBarInput)
                focused != null && focused != composeView ->
                    FocusBeforeCapture.View(WeakReference(focused))
                chrome.showTabSwitcher -> FocusBeforeCapture.Nothing
                else -> FocusBeforeCapture.Page
            }
            return@LaunchedEffect
        }
        // Nothing saved means this is the first run with selection off, so nothing is restored.
        val saved = focusBeforeCapture[0] ?: return@LaunchedEffect
        // Cleared before restoring, so a later run cannot restore the same focus twice.
        focusBeforeCapture[0] = null
        // One frame passes first, so the overlay has left the composition before focus moves.
        withFrameNanos { }
        when (saved) {
            is FocusBeforeCapture.AddressBar -> {
                // Puts back the text typed before the capture started, then refocuses the address
                // bar.
                browserViewModel.onAddressBarChange(saved.typed)
                chrome.refocusAddressBar()
            }
            FocusBeforeCapture.TabSearch -> chrome.focusTabSearch()
            is FocusBeforeCapture.View -> {
                // A view that was collected, detached from its window or hidden counts as gone.
                val view = saved.view.get()?.takeIf { it.isAttachedToWindow && it.isShown }
                // Falls back to the content when the view is gone or refuses focus; a view that
                // still holds focus is left alone.
                if (view == null || (!view.isFocused && !view.requestFocus())) {
                    chrome.focusContent()
                }
            }
            FocusBeforeCapture.Page -> chrome.focusContent()
            FocusBeforeCapture.Nothing -> {}
        }
    }

    // The command list is rebuilt on each recomposition, so labels such as the split-view title
    // follow the current uiState.
    if (chrome.showCommandPalette) {
        CommandPalette(
            paletteCommands(
                toggleSplit = toggleSplitAction,
                newTab = newTabAction,
                closeTab = closeTabAction,
                find = openFindAction,
                print = printAction,
                screenshot = screenshotAction,
                history = openHistory,
                downloads = openDownloads,
                extensions = extensionsSettingsAction,
                sitePermissions = openSitePermissions,
                uiState = uiState,
                state = chrome,
                openTerminal = terminalOpenAction,
                openSettings = settingsSectionAction,
            ),
            uiState.tabs,
            historyState,
            paletteHosts(terminalState, terminalOpenAction),
            { input ->
                browserViewModel.navigatePane(uiState.activePaneIndex, input)
                // Navigating or picking a tab from the palette also closes the tab switcher and
                // returns focus to the content.
                closeTabSwitcher()
            },
            { tabId ->
                browserViewModel.selectTab(tabId)
                closeTabSwitcher()
            },
            { chrome.showCommandPalette = false },
        )
    }

    if (chrome.showGoToAddress) {
        val currentTab = uiState.activeTab
        // Compact when the screen width in dp is below RemDimens.compactWidth.
        val compact = LocalConfiguration.current.screenWidthDp.dp < RemDimens.compactWidth
        // New-tab and internal pages prefill an empty string rather than their own URL.
        val currentUrl = currentTab
            ?.takeIf { !it.isNewTabPage && !it.isInternalPage }
            ?.url ?: ""
        GoToAddressDialog(
            currentUrl,
            uiState.tabs,
            historyState,
            compact,
            paletteCommands(
                toggleSplit = toggleSplitAction,
                newTab = newTabAction,
                closeTab = closeTabAction,
                find = openFindAction,
                print = printAction,
                screenshot = screenshotAction,
                history = openHistory,
                downloads = openDownloads,
                extensions = extensionsSettingsAction,
                sitePermissions = openSitePermissions,
                uiState = uiState,
                state = chrome,
                openTerminal = terminalOpenAction,
                openSettings = settingsSectionAction,
            ),
            paletteHosts(terminalState, terminalOpenAction),
            { input ->
                browserViewModel.navigatePane(uiState.activePaneIndex, input)
                closeTabSwitcher()
            },
            { input ->
                browserViewModel.openNewTab()
                // Reads uiState.value after openNewTab, so the pane index reflects whatever
                // openNewTab changed rather than the value captured in this composition.
                browserViewModel.navigatePane(browserViewModel.uiState.value.activePaneIndex, input)
                closeTabSwitcher()
            },
            { tabId ->
                browserViewModel.selectTab(tabId)
                // Every submit path ends in closeTabSwitcher, so the dialog never leaves the
                // switcher open.
                closeTabSwitcher()
            },
            { chrome.swallowNextEnterUp = true },
            chrome::closeGoToAddress,
        )
    }

    if (chrome.showBookmarks) {
        BookmarksDialog(
            uiState.bookmarks,
            { url ->
                browserViewModel.openBookmark(url)
                closeTabSwitcher()
            },
            browserViewModel::removeBookmark,
            { chrome.showBookmarks = false },
        )
    }

    // key(preview.serial) gives each preview serial its own PrintScreen, so state remembered
    // inside it resets when a new preview arrives.
    printState?.let { preview ->
        key(preview.serial) {
            // The printer callback takes the preview from the view-model and sends it, with the
            // job name, to sendPdfToPrinter along with the context.
            PrintScreen(
                preview,
                browserViewModel::savePrintPreviewAsPdf,
                { jobName ->
                    sendPdfToPrinter(context, browserViewModel.takePrintPreviewForPrinter(), jobName)
                },
                browserViewModel::dismissPrintPreview,
                { chrome.swallowNextEnterUp = true },
            )
        }
    }

    uiState.visiblePrompt?.let { prompt ->
        if (prompt is PagePrompt.FilePicker) {
            // File pickers get no dialog here. The host callback runs once per prompt id, and the
            // key keeps recomposition from calling it again.
            LaunchedEffect(prompt.id) { onPickFiles(prompt) }
        } else {
            // The dialog names the prompt's tab by its display host, falling back to "This page"
            // when the tab is gone or the host is blank.
            val host = uiState.tabs.firstOrNull { it.id == prompt.tabId }
                ?.let { UrlResolver.extractDisplayHost(it.url) }
                ?.takeIf { it.isNotBlank() } ?: "This page"
            // The dialog's callback resolves the prompt by its id.
            PagePromptDialog(prompt, host) { browserViewModel.resolvePrompt(prompt.id) }
        }
    }

    // Shown while a request is pending; the answer goes back to the downloads view-model.
    downloadsState.pendingRequest?.let { request ->
        DownloadPromptDialog(request, downloadsViewModel::answerPendingRequest)
    }

    // Shown while an install prompt is pending; the response goes back to the extensions
    // view-model.
    extensionsState.pendingPrompt?.let { prompt ->
        ExtensionInstallPromptDialog(prompt, extensionsViewModel::respondToInstallPrompt)
    }
}

/**
 * Builds a fresh list of sixteen commands on each call. Only the split-view label reads uiState,
 * and the search and go-to-address commands are the two that set inGoToAddress to false.
 */
private fun paletteCommands(
    toggleSplit: () -> Unit, newTab: () -> Unit, closeTab: () -> Unit,
    find: () -> Unit, print: () -> Unit, screenshot: () -> Unit,
    history: () -> Unit, downloads: () -> Unit, extensions: () -> Unit,
    sitePermissions: () -> Unit, uiState: BrowserUiState, state: BrowserChromeState,
    openTerminal: (TerminalTarget) -> Unit, openSettings: (SettingsSection?) -> Unit,
): List<PaletteCommand> {
    // With a split active, the split_view entry reads "Exit split view"; otherwise it reads "Split
    // view".
    val split = uiState.isSplit
    return listOf(
        PaletteCommand("search", "Search the web", Icons.Outlined.Search, "Ctrl+L",
            inGoToAddress = false,
            action = { state.focusAddressBar() }),
        PaletteCommand("go_to_address", "Go to address…", Icons.Outlined.Language, "Ctrl+G",
            keywords = listOf("url"), inGoToAddress = false,
            action = { state.toggleGoToAddress() }),
        PaletteCommand("switch_tab", "Switch to tab…", Icons.Outlined.Tab,
            keywords = listOf("tabs"),
            action = { state.showTabSwitcher = true }),
        PaletteCommand(
            "split_view",
            if (split) "Exit split view" else "Split view",
            Icons.AutoMirrored.Outlined.ViewSidebar,
            "Ctrl+\\",
            action = toggleSplit,
        ),
        PaletteCommand("new_tab", "New tab", Icons.Outlined.Add, "Ctrl+T", action = newTab),
        PaletteCommand("new_terminal", "New terminal", Icons.Outlined.Terminal, "Ctrl+Shift+T",
            keywords = listOf("terminal", "ssh", "shell", "console"),
            action = { openTerminal(TerminalTarget.Picker) }),
        PaletteCommand("close_tab", "Close tab", Icons.Outlined.Close, "Ctrl+W", action = closeTab),
        PaletteCommand("bookmarks", "Bookmarks", Icons.Outlined.StarBorder,
            keywords = listOf("favourites", "favorites"),
            action = { state.showBookmarks = true }),
        PaletteCommand("find_in_page", "Find in page", Icons.Outlined.FindInPage, "Ctrl+F",
            action = find),
        PaletteCommand("print", "Print…", Icons.Outlined.Print, "Ctrl+P",
            keywords = listOf("pdf"), action = print),
        PaletteCommand("screenshot", "Take screenshot", Icons.Outlined.ScreenshotMonitor, "Ctrl+Alt+S",
            keywords = listOf("screenshot", "capture", "snip"),
            action = screenshot),
        PaletteCommand("history", "History", Icons.Outlined.History, "Ctrl+H",
            keywords = listOf("recent"),
            action = history),
        PaletteCommand("downloads", "Downloads", Icons.Outlined.FileDownload, "Ctrl+J",
            keywords = listOf("files"),
            action = downloads),
        PaletteCommand("extensions", "Extensions", Icons.Outlined.Extension,
            keywords = listOf("addons"),
            action = extensions),
        PaletteCommand("site_permissions", "Site permissions", Icons.Outlined.Tune,
            action = sitePermissions),
        PaletteCommand("settings", "Open settings", Icons.Outlined.Settings, "Ctrl+,",
            keywords = listOf("preferences", "options"),
            action = { openSettings(null) }),
    )
}

/**
 * Maps each saved host to a palette entry that opens a terminal on that host's id. With no
 * terminal state, or no hosts, the list is empty.
 */
private fun paletteHosts(
    state: TerminalUiState?, openTerminal: (TerminalTarget) -> Unit,
): List<PaletteHost> = (state?.hosts ?: emptyList()).map { host ->
    PaletteHost(host.id, host.label, host.address, { openTerminal(TerminalTarget.SavedHost(host.id)) })
}
