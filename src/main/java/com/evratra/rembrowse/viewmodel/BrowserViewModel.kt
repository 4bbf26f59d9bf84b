/*
 * Keeps the browser's whole on-screen state (tabs, pane layout, settings, bookmarks, address bar,
 * history, find bar, page menu, print preview and permission questions) in state flows, and turns
 * user actions and engine events into new states. Engine callbacks for every tab arrive through
 * one listener that is handed to each session. Most changes end with syncSessions, which pushes
 * visibility, focus and fullscreen to the engine's sessions. Most end with persistCurrentState,
 * which writes a full snapshot to the repository. Permission bookkeeping lives in three tab-keyed
 * maps plus two flows, and these are kept in step by resolvePermission, endPermissionsOf and
 * forgetAllowedOnce.
 */
package com.evratra.rembrowse.viewmodel

import com.evratra.rembrowse.data.BrowserStateRepository
import com.evratra.rembrowse.data.BrowsingHistoryStore
import com.evratra.rembrowse.data.NoBrowsingHistory
import com.evratra.rembrowse.engine.BrowserEngine
import com.evratra.rembrowse.engine.BrowserSessionHandle
import com.evratra.rembrowse.engine.FindResult
import com.evratra.rembrowse.engine.SessionEventListener
import com.evratra.rembrowse.engine.SessionNavigationUpdate
import com.evratra.rembrowse.engine.SitePermissionAsk
import com.evratra.rembrowse.model.AccentColor
import com.evratra.rembrowse.model.BookmarkItem
import com.evratra.rembrowse.model.BrowserTab
import com.evratra.rembrowse.model.BrowserUiState
import com.evratra.rembrowse.model.DownloadRequest
import com.evratra.rembrowse.model.DropZone
import com.evratra.rembrowse.model.FindInPageState
import com.evratra.rembrowse.model.HistoryEntry
import com.evratra.rembrowse.model.LayoutMode
import com.evratra.rembrowse.model.PageAddress
import com.evratra.rembrowse.model.PageContextMenu
import com.evratra.rembrowse.model.PageMenuAction
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.PageRendering
import com.evratra.rembrowse.model.PaneGeometry
import com.evratra.rembrowse.model.PaneNode
import com.evratra.rembrowse.model.PermissionAnswer
import com.evratra.rembrowse.model.PermissionRequest
import com.evratra.rembrowse.model.PersistedBrowserState
import com.evratra.rembrowse.model.PrintPreview
import com.evratra.rembrowse.model.SearchEngine
import com.evratra.rembrowse.model.SettingsSection
import com.evratra.rembrowse.model.SiteOrigins
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState
import com.evratra.rembrowse.model.SplitRatios
import com.evratra.rembrowse.model.TerminalTarget
import com.evratra.rembrowse.model.TerminalUrls
import com.evratra.rembrowse.util.DownloadFileNames
import com.evratra.rembrowse.util.UrlResolver
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import kotlin.comparisons.compareBy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Stable ordering for site permissions: host, origin, embedded origin, then kind. */
private val sitePermissionOrder = compareBy<SitePermissionEntry>(
    { it.displayHost },
    { it.origin },
    { it.embeddedOrigin.orEmpty() },
    { it.kind },
)

/**
 * View model for a multi-pane browser. idGenerator supplies ids for tabs and bookmarks,
 * historyStore loads and saves history, and clock stamps history entries and print-preview closes;
 * all three can be swapped for deterministic ones.
 */
class BrowserViewModel(
    private val engine: BrowserEngine,
    private val repository: BrowserStateRepository,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val historyStore: BrowsingHistoryStore = NoBrowsingHistory,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // Receives page downloads and the PDF saved from a print preview. While null, page downloads
    // have their body stream closed, and savePrintPreviewAsPdf returns false.
    var downloadHandler: ((DownloadRequest) -> Unit)? = null

    /** Every focus counts up from here; [tabFocusedAt] keeps the order tabs were focused in. */
    private var focusCount = 0L

    /** When the last print preview was closed, in [clock] time. */
    private var printPreviewClosedAt: Long? = null
    // Bumped before each new preview, so the first preview carries 1.
    private var printPreviewSerial = 0L

    // Holds tabs, layout, settings, bookmarks and the address bar. Some methods write it through
    // update; others assign a copy of a snapshot taken earlier in the same method, which replaces
    // any change made since that snapshot.
    private val _uiState = MutableStateFlow(BrowserUiState())
    val uiState: StateFlow<BrowserUiState> = _uiState.asStateFlow()

    /** Newest first, one row per URL. */
    private val _history = MutableStateFlow<List<HistoryEntry>>(historyStore.load())
    // Loaded once at construction. Every later change goes through updateHistory, which also saves
    // to historyStore.
    val history: StateFlow<List<HistoryEntry>> = _history.asStateFlow()

    /** The open find-in-page bar, or null. */
    private val _findInPage = MutableStateFlow<FindInPageState?>(null)
    // Its result is cleared on each new page start in its tab and on every query or match-case
    // change.
    val findInPage: StateFlow<FindInPageState?> = _findInPage.asStateFlow()

    /** The open page menu, or null. */
    private val _pageMenu = MutableStateFlow<PageContextMenu?>(null)
    val pageMenu: StateFlow<PageContextMenu?> = _pageMenu.asStateFlow()

    /** The print preview on screen, or null. */
    private val _printPreview = MutableStateFlow<PrintPreview?>(null)
    val printPreview: StateFlow<PrintPreview?> = _printPreview.asStateFlow()

    // Questions on screen, in arrival order. Each id here has a matching ask in
    // pendingPermissions, and resolvePermission removes both together.
    private val _permissionRequests = MutableStateFlow<List<PermissionRequest>>(emptyList())
    val permissionRequests: StateFlow<List<PermissionRequest>> = _permissionRequests.asStateFlow()

    /** Every stored site answer, as shown by Settings. */
    private val _sitePermissions = MutableStateFlow<List<SitePermissionEntry>>(emptyList())
    // Replaced wholesale by refreshSitePermissions and patched locally by the answer, set and
    // clear methods. Both paths keep it sorted with sitePermissionOrder.
    val sitePermissions: StateFlow<List<SitePermissionEntry>> = _sitePermissions.asStateFlow()

    /** Questions on screen, keyed like `_permissionRequests`. */
    private val pendingPermissions = mutableMapOf<String, SitePermissionAsk>()
    /** One-time grants, per tab. */
    private val allowedOnce = mutableMapOf<String, AllowedOnce>()
    /** Which tabs have which microphone and camera in use. */
    private val captures = mutableMapOf<String, Capture>()

    // Handed to every session made by ensureSessionCreated, so engine events for all tabs come in
    // here keyed by tab id.
    private val sessionListener = object : SessionEventListener {
        // An internal address in an update is dropped; the other fields of the update still apply.
        override fun onSessionUpdated(tabId: String, update: SessionNavigationUpdate) {
            // A page never gets to put an internal address into a tab.
            val url = update.url
            // An update's fields are nullable; a null leaves the tab's value unchanged.
            applySessionUpdate(
                tabId,
                if (url != null && isInternalUrl(url)) update.copy(url = null) else update,
            )
        }

        // The order matters: find results, the menu, and the tab's open questions and grants are
        // cleared before the new address lands in the state.
        private fun applySessionUpdate(tabId: String, update: SessionNavigationUpdate) {
            // A find is for the page it was made against; its result does not
            // carry over to the next one.
            if (update.isPageStart && _findInPage.value?.tabId == tabId) {
                // Only the result is cleared; the query stays, so the user can search the new page
                // again.
                _findInPage.update { it?.copy(result = null) }
            }
            // The menu was opened against the page that was on screen. A new
            // one has different links behind the same pixels.
            if (update.isPageStart && _pageMenu.value?.tabId == tabId) {
                _pageMenu.value = null
            }

            // Only a page start carrying an address ends the tab's open questions and its one-time
            // grants for another origin.
            if (update.isPageStart) {
                update.url?.let { onNewDocument(tabId, url = it) }
            }

            // History and content tracking only act on a committed address, not
            // on the start of a load.
            val urlToRecord = update.url?.takeIf { !update.isPageStart }
            // On a page start urlToRecord is null, so only committed addresses mark the tab as
            // having shown content. closeTabLeftBehindByDownload reads this set.
            if (!urlToRecord.isNullOrBlank() && urlToRecord != "about:blank") {
                tabsWithContent += tabId
            }

            // Internal pages are left alone, so a stray session update cannot overwrite a settings
            // or terminal tab.
            _uiState.update { state ->
                val updatedTabs = state.tabs.map { tab ->
                    if (tab.id != tabId || tab.isInternalPage) return@map tab

                    // On a page start to a new address with no title, the title becomes "", so the
                    // old page's title is not shown for the new one. A reload of the same address
                    // keeps the title.
                    val urlChanged = update.isPageStart && update.url != null && update.url != tab.url
                    val nextTitle = update.title?.takeIf { it.isNotBlank() }
                        ?: if (urlChanged) "" else tab.title

                    // Each null field keeps the tab's own value, so the engine can send only what
                    // changed.
                    tab.copy(
                        url = update.url ?: tab.url,
                        title = nextTitle,
                        isLoading = update.isLoading ?: tab.isLoading,
                        progress = update.progress ?: tab.progress,
                        canGoBack = update.canGoBack ?: tab.canGoBack,
                        canGoForward = update.canGoForward ?: tab.canGoForward,
                        isSecure = update.isSecure ?: tab.isSecure,
                        crashed = update.crashed ?: tab.crashed
                    )
                }

                // A crashed page cannot keep the screen it took.
                val fullscreen = state.fullscreenTabId
                    .takeIf { update.crashed != true || it != tabId }

                // The fullscreen id is kept unless this update reports crashed = true for the tab
                // that holds it.
                val next = state.copy(tabs = updatedTabs, fullscreenTabId = fullscreen)
                // The bar follows the tab only when the user is not typing, the tab is active and
                // the update carries an address.
                next.copy(
                    addressBarInput = if (!next.isAddressBarFocused && next.activeTabId == tabId && update.url != null) {
                        addressTextFor(next.activeTab)
                    } else {
                        next.addressBarInput
                    }
                )
            }
            // Loading and progress updates alone do not trigger a save.
            if (update.url != null || update.title != null) {
                persistCurrentState()
            }
            // Runs after the state update, so recordHistory reads the tab's new title. With a null
            // address, only a late title patch can happen.
            recordHistory(tabId, urlToRecord, update.title)
        }

        // Internal addresses are refused outright, so a page cannot open Settings or a terminal.
        override fun onNewTabRequested(url: String, opener: String?) {
            if (isInternalUrl(url)) return
            // The new tab opens in the opener's pane when it has one, else in
            // the active pane.
            val state = _uiState.value
            val anchor = state.tabs.firstOrNull { it.id == opener }
            // paneIndexOf gives a negative index for a tab not in a pane. That case, or a missing
            // opener, falls back to the active pane.
            val inPane = anchor?.let { state.paneIndexOf(it.id) }?.takeIf { it >= 0 } ?: state.activePaneIndex
            // openedByPage = true is what later allows onCloseRequested to close this tab.
            openNewTab(
                url = url,
                paneIndex = inPane,
                desktopModeOverride = anchor?.desktopMode,
                openedByPage = true,
                openerTabId = anchor?.id,
            )
        }

        // Unknown tab ids are ignored.
        override fun onCloseRequested(tabId: String) {
            val tab = _uiState.value.tabs.firstOrNull { it.id == tabId } ?: return
            // A page may only close a tab that a page opened, never one the
            // user opened themselves.
            if (!tab.openedByPage) return

            // Closing through the opener path hands the pane or the focus back to the tab that
            // opened this one.
            closeReturningToOpener(tabId)
        }

        // Prompts pile up in order; resolvePrompt removes one by id, and closeTab drops all of a
        // closed tab's prompts.
        override fun onPromptRequested(prompt: PagePrompt) {
            _uiState.update { it.copy(pendingPrompts = it.pendingPrompts + prompt) }
        }

        // The engine's own dismissal goes through the same path as the user's.
        override fun onPromptDismissed(promptId: String) = resolvePrompt(promptId)

        // A leave event for a tab that does not hold the screen changes nothing.
        override fun onFullScreenChanged(tabId: String, fullscreen: Boolean) {
            if (!fullscreen) {
                _uiState.update { state ->
                    if (state.fullscreenTabId == tabId) state.copy(fullscreenTabId = null) else state
                }
            } else if (_uiState.value.paneIndexOf(tabId) >= 0) {
                // Only a tab shown in a pane may take the screen.
                _uiState.update { it.copy(fullscreenTabId = tabId) }
            } else {
                // A tab without a pane has no screen to take over.
                engine.getSession(tabId)?.exitFullScreen()
            }
            // Fullscreen changes what every pane shows, so all handles are synced.
            syncSessions()
        }

        // A withdrawn ask is not answered; it is only removed from both collections. Unknown ids
        // leave the flow untouched.
        override fun onPermissionRequestWithdrawn(askId: String) {
            if (pendingPermissions.remove(askId) != null) {
                _permissionRequests.update { pending -> pending.filterNot { it.id == askId } }
            }
        }

        // The menu is refused for unknown tabs, internal pages and tabs not in a pane.
        override fun onContextMenuRequested(menu: PageContextMenu) {
            val state = _uiState.value
            val tab = state.tabs.firstOrNull { it.id == menu.tabId } ?: return
            if (!tab.isWebPage || state.paneIndexOf(tab.id) < 0) return
            // While a page is fullscreen, panes behind it get no menu.
            if (state.fullscreenTabId != null && state.fullscreenTabId != tab.id) return
            _pageMenu.value = menu
        }

        // Each early return deletes the PDF, since nothing else will hold its path.
        override fun onPrintReady(
            tabId: String,
            pdfPath: String,
            documentName: String,
            pageInitiated: Boolean,
        ) {
            // Such a PDF is dropped while a preview is up or was closed moments ago.
            val closedAt = printPreviewClosedAt
            // clock is in milliseconds, so this is a window of just under three seconds. For
            // example, a close at 10_000 and a PDF at 12_500 gives 2_500, which falls in range. A
            // negative difference does not count.
            val closedMomentsAgo = closedAt != null && clock() - closedAt in 0L until 3000L
            // A print the user started (pageInitiated false) is not dropped by this check.
            if (pageInitiated && (_printPreview.value != null || closedMomentsAgo)) {
                File(pdfPath).delete()
                return
            }

            // Only a web page in a visible pane may present a preview.
            val state = _uiState.value
            val tab = state.tabs.firstOrNull { it.id == tabId }
            if (tab == null || !tab.isWebPage || state.paneIndexOf(tab.id) < 0 ||
                (state.fullscreenTabId != null && state.fullscreenTabId != tab.id)
            ) {
                File(pdfPath).delete()
                return
            }
            // The new preview replaces the old one, so the old PDF is deleted here.
            _printPreview.value?.let { File(it.pdfPath).delete() }

            // Find and the page menu are closed so that only the preview remains over the page.
            closeFindInPage()
            _pageMenu.value = null
            // The serial tells two previews with the same name apart.
            _printPreview.value = PrintPreview(tabId, pdfPath, documentName, tab.url, ++printPreviewSerial)
        }

        // The same checks as the context menu apply: a known web tab, on screen, and not hidden
        // behind another tab's fullscreen.
        override fun onOpenLinkRequested(tabId: String, url: String, inForeground: Boolean) {
            val state = _uiState.value
            val tab = state.tabs.firstOrNull { it.id == tabId } ?: return
            val pane = state.paneIndexOf(tab.id)
            if (!tab.isWebPage || pane < 0) return
            if (state.fullscreenTabId != null && state.fullscreenTabId != tab.id) {
                return
            }
            if (inForeground) {
                // The arguments are url, pane, the opener's desktop mode, openedByPage = true and
                // the opener id.
                openNewTab(url, pane, tab.desktopMode, true, tab.id)
            } else {
                openTabInBackground(url, tab.id)
            }
        }

        // Only the latest device set per tab is kept; stopCapturing later matches on the stored
        // page origin.
        override fun onCaptureDevicesChanged(
            tabId: String,
            devices: Set<SitePermissionKind>,
            pageOrigin: String?,
        ) {
            // An empty set means the capture ended.
            if (devices.isEmpty()) captures.remove(tabId)
            else captures[tabId] = Capture(pageOrigin = pageOrigin, devices = devices)
        }

        override fun onSitePermissionsChanged() {
            refreshSitePermissions()
        }

        // add and remove report whether the set changed, so repeated reports skip the sync.
        override fun onRecordingChanged(tabId: String, recording: Boolean) {
            val changed = if (recording) recordingTabIds.add(tabId) else recordingTabIds.remove(tabId)
            if (changed) syncSessions()
        }

        // The handler's Unit result is never null, so the close runs only when no handler is set;
        // a failure to close is swallowed.
        override fun onDownloadRequested(request: DownloadRequest) {
            // With no handler attached, the download is refused and its
            // stream closed.
            downloadHandler?.invoke(request) ?: runCatching { request.body.close() }
        }

        // Handled in handlePermissionAsk, which either answers at once or queues a question.
        override fun onPermissionRequested(ask: SitePermissionAsk) {
            handlePermissionAsk(ask)
        }
    }

    /** Whether the browser window is on screen. */
    private var windowShown = true
    /** Tabs a recorder is running in. */
    private val recordingTabIds = mutableSetOf<String>()
    /** Tabs that have shown a page. */
    private val tabsWithContent = mutableSetOf<String>()
    /** When each tab last held focus, as a [focusCount] value. */
    private val tabFocusedAt = mutableMapOf<String, Long>()

    // Runs after every property above is set up, including recordingTabIds and tabFocusedAt, which
    // syncSessions touches during the restore.
    init {
        restoreInitialState()
    }

    // Checks run in order: malformed or duplicate, any blocked kind, all kinds already allowed,
    // tab gone or not a web page, covered by a one-time grant. Only what is left becomes a
    // question on screen.
    private fun handlePermissionAsk(ask: SitePermissionAsk) {
        // A repeated id is dismissed rather than asked twice, since pendingPermissions can hold
        // only one ask per id.
        if (ask.kinds.isEmpty() || ask.id in pendingPermissions) {
            ask.answer(PermissionAnswer.DISMISS)
            return
        }
        // A site already refused anything it asks for gets no question.
        if (ask.kinds.any { ask.stored[it] == SitePermissionState.BLOCK }) {
            // For example, an ask for CAMERA and MICROPHONE with MICROPHONE stored as BLOCK is
            // dismissed whole.
            ask.answer(PermissionAnswer.DISMISS)
            return
        }
        // Kinds already allowed are dropped from the question. An ask for CAMERA and MICROPHONE
        // with CAMERA stored as ALLOW asks only about MICROPHONE.
        val kinds = ask.kinds.filterNotTo(mutableSetOf()) { kind ->
            ask.stored[kind] == SitePermissionState.ALLOW
        }
        // Everything asked for is stored as allowed, so the ask is granted without a question.
        if (kinds.isEmpty()) {
            ask.answer(PermissionAnswer.ALLOW)
            return
        }
        val tab = _uiState.value.tabs.firstOrNull { it.id == ask.tabId }
        // Questions are only shown for web pages, so a missing tab or an internal tab gets a
        // dismissal.
        if (tab == null || !tab.isWebPage) {
            ask.answer(PermissionAnswer.DISMISS)
            return
        }

        // A one-time grant only answers again for the same origin in the same tab.
        val remembered = allowedOnce[tab.id]
        // The grant must cover every kind still unanswered. A grant of {CAMERA} does not answer a
        // question for {CAMERA, MICROPHONE}.
        if (remembered != null && remembered.origin == ask.origin &&
            remembered.kinds.containsAll(kinds)
        ) {
            ask.answer(PermissionAnswer.ALLOW_ONCE)
            return
        }

        // Allow-once is offered only when every asked kind offers it. The host names shown are
        // derived from the origins.
        val pending = PermissionRequest(
            ask.id,
            tab.id,
            ask.origin,
            SiteOrigins.displayHost(ask.origin),
            kinds,
            ask.embeddedOrigin?.let(SiteOrigins::displayHost),
            kinds.all { it.offersAllowOnce },
        )
        // Both collections use the same id, which answerPermission and resolvePermission rely on.
        pendingPermissions[pending.id] = ask
        _permissionRequests.update { it + pending }
    }

    // Stores one answer locally, replacing any entry with the same origin, kind and embedded
    // origin, so each triple appears once.
    private fun rememberSitePermission(
        origin: String,
        kind: SitePermissionKind,
        state: SitePermissionState,
        embeddedOrigin: String?,
    ) {
        val entry = SitePermissionEntry(
            origin = origin,
            displayHost = SiteOrigins.displayHost(origin),
            kind = kind,
            state = state,
            embeddedOrigin = embeddedOrigin,
        )
        // The replaced entries are collected into a set before removal; the result is sorted again
        // after adding the new entry.
        _sitePermissions.update { entries ->
            (entries - entries.filterTo(mutableSetOf()) {
                it.origin == origin && it.kind == kind && it.embeddedOrigin == embeddedOrigin
            } + entry).sortedWith(sitePermissionOrder)
        }
    }

    // Unknown or already answered ids are ignored, since both lookups must succeed.
    fun answerPermission(requestId: String, answer: PermissionAnswer) {
        val pending = _permissionRequests.value.firstOrNull { it.id == requestId } ?: return
        val ask = pendingPermissions[requestId] ?: return
        // Allow-once is only honored on a question that offers it.
        val effectiveAnswer = if (answer == PermissionAnswer.ALLOW_ONCE && !pending.offersAllowOnce) {
            PermissionAnswer.DISMISS
        } else {
            answer
        }

        // Resolving this question first removes it from the flow, so the covering loops below only
        // reach the others.
        resolvePermission(requestId, effectiveAnswer)
        // Taken from the ask before the branches, because the pending request only holds display
        // forms.
        val embeddedOrigin = ask.embeddedOrigin

        when (effectiveAnswer) {
            // The tab's grant is merged only when it is for the same origin. For example, {CAMERA}
            // for origin A plus MICROPHONE for A gives {CAMERA, MICROPHONE}; an answer for origin
            // B replaces the grant.
            PermissionAnswer.ALLOW_ONCE -> {
                // Other questions from the same origin in this tab that this
                // answer covers are answered with it.
                val previous = allowedOnce[pending.tabId]
                    ?.takeIf { it.origin == pending.origin }?.kinds ?: emptySet()
                allowedOnce[pending.tabId] =
                    AllowedOnce(pending.origin, previous + pending.kinds)
                // Only questions in the same tab are covered, and only when this answer's kinds
                // include all of theirs; the embedded origin is not compared here.
                _permissionRequests.value
                    .filter {
                        it.tabId == pending.tabId &&
                            it.origin == pending.origin &&
                            pending.kinds.containsAll(it.kinds)
                    }
                    .forEach { resolvePermission(it.id, PermissionAnswer.ALLOW_ONCE) }
            }

            // Stored answers reach across tabs: any open question with the same origin and
            // embedded origin, whose kinds this answer covers, gets the same answer.
            PermissionAnswer.ALLOW, PermissionAnswer.BLOCK -> {
                // Questions from the same origin and frame that this answer
                // covers are answered with it.
                _permissionRequests.value
                    .filter {
                        it.origin == pending.origin &&
                            pending.kinds.containsAll(it.kinds) &&
                            pendingPermissions[it.id]?.embeddedOrigin == embeddedOrigin
                    }
                    .forEach { resolvePermission(it.id, effectiveAnswer) }
                // Maps the answer onto the stored state: ALLOW becomes ALLOW and BLOCK becomes
                // BLOCK.
                val state = if (effectiveAnswer == PermissionAnswer.ALLOW) {
                    SitePermissionState.ALLOW
                } else {
                    SitePermissionState.BLOCK
                }
                // The answer is stored locally per kind; the engine keeps its own record.
                pending.kinds.forEach {
                    rememberSitePermission(pending.origin, it, state, embeddedOrigin)
                }
                // A refusal also ends one-time grants and running captures.
                if (effectiveAnswer == PermissionAnswer.BLOCK) {
                    // Every tab's one-time grant of these kinds for the origin goes, and tabs
                    // capturing them are reloaded.
                    pending.kinds.forEach { forgetAllowedOnce(pending.origin, it) }
                    stopCapturing(pending.origin, pending.kinds)
                }
            }

            // A dismissal stores nothing and answers no other question.
            PermissionAnswer.DISMISS -> Unit
        }
    }

    // Safe to call twice for one id: the second call finds no ask and only filters the flow again.
    private fun resolvePermission(requestId: String, answer: PermissionAnswer) {
        val ask = pendingPermissions.remove(requestId)
        _permissionRequests.update { pending -> pending.filterNot { it.id == requestId } }
        ask?.answer(answer)
    }

    /**
     * A new document in a tab dismisses the questions still open for it, and ends
     * its one-time grants unless the origin stays the same.
     */
    private fun onNewDocument(tabId: String, url: String) {
        // Keys are read from a filtered copy, because resolvePermission removes entries from the
        // map during the loop.
        pendingPermissions.filterValues { it.tabId == tabId }.keys.forEach {
            resolvePermission(it, PermissionAnswer.DISMISS)
        }
        // A grant survives a move within its origin. When the new address has no origin it is
        // compared as null, so an existing grant is removed.
        if (allowedOnce[tabId]?.origin != SiteOrigins.originOf(url)) {
            allowedOnce.remove(tabId)
        }
    }

    /** Stops captures of [kinds] running for [origin] by reloading their tabs. */
    private fun stopCapturing(origin: String, kinds: Set<SitePermissionKind>) {
        // The list is copied before the loop, so removing entries from captures inside it is
        // allowed.
        val stopping = captures.filterValues { entry ->
            entry.pageOrigin == origin && entry.devices.any { it in kinds }
        }.keys.toList()
        stopping.forEach { tabId ->
            captures.remove(tabId)
            // A reload is how a running capture is ended. The entry is dropped first; a new
            // capture reports itself again.
            engine.getSession(tabId)?.reload()
        }
    }

    // Reconciles engine sessions with the state. It ends a fullscreen whose tab is off screen,
    // prunes records of closed tabs, stamps the active tab's focus, closes find and the menu when
    // their tab is gone, then sets visibility and focus on each session.
    private fun syncSessions() {
        val state = _uiState.value
        val visible = state.visibleTabIds.toSet()
        var fullscreenTabId = state.fullscreenTabId
        // A fullscreen tab that is no longer visible gives the screen back.
        if (fullscreenTabId != null && fullscreenTabId !in visible) {
            engine.getSession(fullscreenTabId)?.exitFullScreen()
            _uiState.update { it.copy(fullscreenTabId = null) }
            fullscreenTabId = null
        }
        val activeTabId = state.activeTabId
        val tabIds = state.tabs.map { it.id }.toSet()
        // Closed tabs leave the recording set and the focus record, so neither grows without
        // bound.
        recordingTabIds.retainAll(tabIds)
        tabFocusedAt.keys.retainAll(tabIds)
        if (activeTabId != null) {
            // Every sync re-stamps the active tab with a larger number, so a higher stamp means
            // focused more recently. With stamps 7 and 12, the tab at 12 was focused later.
            tabFocusedAt[activeTabId] = ++focusCount
        }
        val find = _findInPage.value
        // Find belongs to the active tab only; switching tabs closes it and clears its highlights.
        if (find != null && find.tabId != activeTabId) {
            closeFindInPage()
        }
        val menu = _pageMenu.value
        // The menu survives focus changes between panes but not its tab leaving the screen.
        if (menu != null && menu.tabId !in visible) {
            _pageMenu.value = null
        }
        // A session is visible when its tab is in a pane, the window is shown and no other tab
        // holds fullscreen. A recording tab is always visible.
        for (tab in state.tabs) {
            val shown = tab.id in visible
            // Visible web tabs get a session on demand. Other tabs with no session are skipped, so
            // hiding never creates one.
            val handle = if (shown && !tab.isInternalPage) {
                ensureSessionCreated(tab)
            } else {
                engine.getSession(tab.id) ?: continue
            }
            // A tab that is recording stays visible to the engine.
            handle.setVisible(
                shown && windowShown && (fullscreenTabId == null || tab.id == fullscreenTabId) ||
                    tab.id in recordingTabIds
            )
            // Only the active tab is marked focused.
            handle.setFocusedForExtensions(tab.id == activeTabId)
        }
    }

    // The input is reduced to its origin first, and an address with no origin does nothing. Camera
    // and microphone captures are the ones stopped.
    fun clearSitePermissions(origin: String) {
        val siteOrigin = SiteOrigins.originOf(origin) ?: return
        engine.clearSitePermissions(siteOrigin)
        forgetAllowedOnce(siteOrigin, null)
        stopCapturing(siteOrigin, setOf(SitePermissionKind.CAMERA, SitePermissionKind.MICROPHONE))
        _sitePermissions.update { entries -> entries.filterNot { it.origin == siteOrigin } }
    }

    // The engine is told first, then the state is cleared and sessions are synced.
    fun exitFullscreen() {
        val fullscreenTabId = _uiState.value.fullscreenTabId ?: return
        engine.getSession(fullscreenTabId)?.exitFullScreen()
        _uiState.update { it.copy(fullscreenTabId = null) }
        syncSessions()
    }

    // Creates a tab and puts it in paneIndex (default the active pane), replacing that pane's tab,
    // which stays open off screen. Returns the new tab's id.
    fun openNewTab(
        url: String? = null,
        paneIndex: Int? = null,
        desktopModeOverride: Boolean? = null,
        openedByPage: Boolean = false,
        openerTabId: String? = null,
    ): String {
        // No address gives about:blank. Internal addresses are only trimmed; anything else is
        // resolved through the search engine setting.
        val target = when {
            url == null -> "about:blank"
            isInternalUrl(url) -> url.trim()
            else -> resolve(url)
        }

        // The opener id is kept only for tabs a page opened, so closeReturningToOpener never acts
        // for tabs the user opened.
        val createdTab = createTabModel(target, desktopModeOverride).copy(
            openedByPage = openedByPage,
            openerTabId = if (openedByPage) openerTabId else null,
        )
        // The session exists before applyLayout runs syncSessions, which then finds it.
        if (!createdTab.isInternalPage) ensureSessionCreated(createdTab)
        val state = _uiState.value
        // An out-of-range pane index is clamped; for example, 5 with three panes becomes 2.
        val targetPane = (paneIndex ?: state.activePaneIndex).coerceIn(0, state.paneCount - 1)
        val targetPaneTabId = state.paneTabIds[targetPane]

        // With the setting on, the tab is placed right after its opener, or after
        // the tab it replaces in the pane.
        val anchorId = openerTabId ?: targetPaneTabId
        val anchorIndex = state.tabs.indexOfFirst { it.id == anchorId }
        // For example, with tabs [A, B, C] and A as the anchor, the new tab is inserted at index
        // 1: [A, new, B, C]. An anchor not found appends it at the end.
        val placeNextToAnchor = state.settings.openNewTabsNextToCurrent && anchorIndex >= 0

        val updatedTabs = if (placeNextToAnchor) {
            state.tabs.toMutableList().apply {
                add(anchorIndex + 1, createdTab)
            }
        } else {
            state.tabs + createdTab
        }
        // Focus moves to the new tab's pane.
        applyLayout(
            state,
            state.layout.replaceTab(targetPaneTabId, createdTab.id),
            focusedTabId = createdTab.id,
            tabs = updatedTabs,
        )
        return createdTab.id
    }

    /**
     * Opens [url] in a new pane to the right of [besideTabId] while there is room
     * for one; otherwise it opens in the background.
     */
    fun openBeside(url: String, besideTabId: String) {
        val state = _uiState.value
        // With the pane limit reached, or the source tab not on screen, the link opens in the
        // background instead.
        if (state.paneCount >= PaneGeometry.MAX_PANES || state.paneIndexOf(besideTabId) < 0) {
            openTabInBackground(url, openerTabId = besideTabId)
            return
        }
        // The state is read again after this call, because it adds the tab and has already applied
        // a layout.
        val newTabId = openTabInBackground(url, openerTabId = besideTabId)
        val grown = _uiState.value
        // The new pane goes to the right of the source tab, and focus stays on the source.
        applyLayout(grown, grown.layout.split(besideTabId, newTabId, DropZone.RIGHT), besideTabId)
    }

    fun removeBookmark(bookmarkId: String) {
        _uiState.update { it.copy(bookmarks = it.bookmarks.filterNot { bookmark -> bookmark.id == bookmarkId }) }
        persistCurrentState()
    }

    // Sets the split at path back to even, and the stored ratios follow the new tree.
    fun resetSplit(path: String) {
        _uiState.update {
            val layout = it.layout.updateRatio(path) { 0.5f }
            it.copy(layout = layout, splitRatios = it.splitRatios.following(layout))
        }
        persistCurrentState()
    }

    // Prompts are not persisted, so nothing is saved here.
    fun resolvePrompt(promptId: String) {
        _uiState.update { state ->
            state.copy(pendingPrompts = state.pendingPrompts.filterNot { it.id == promptId })
        }
    }

    fun setAccentColor(accent: AccentColor) {
        _uiState.update { it.copy(settings = it.settings.copy(accent = accent)) }
        persistCurrentState()
    }

    fun setAskBeforeDownloading(askBeforeDownloading: Boolean) {
        _uiState.update {
            it.copy(settings = it.settings.copy(askBeforeDownloading = askBeforeDownloading))
        }
        persistCurrentState()
    }

    fun setDarkTheme(darkTheme: Boolean) {
        _uiState.update { it.copy(settings = it.settings.copy(useDarkTheme = darkTheme)) }
        persistCurrentState()
    }

    fun setDesktopSiteByDefault(desktopSiteByDefault: Boolean) {
        // Tabs showing a web page keep their mode; all others switch to the new default in the
        // state and, when they have a session, in the engine.
        _uiState.update { state ->
            state.copy(
                settings = state.settings.copy(desktopSiteByDefault = desktopSiteByDefault),
                tabs = state.tabs.map { tab ->
                    // Only tabs not showing a web page take the new default; a
                    // loaded page keeps its mode.
                    if (!tab.isWebPage) tab.copy(desktopMode = desktopSiteByDefault) else tab
                },
            )
        }
        _uiState.value.tabs.filter { !it.isWebPage }
            .forEach { engine.getSession(it.id)?.setDesktopMode(desktopSiteByDefault) }
        persistCurrentState()
    }

    fun setEnhancedPrivacy(enhancedPrivacy: Boolean) {
        _uiState.update { it.copy(settings = it.settings.copy(enhancedPrivacy = enhancedPrivacy)) }
        // The engine is told as well as the settings, so new sessions follow it.
        engine.setEnhancedPrivacy(enhancedPrivacy)
        persistCurrentState()
    }

    fun setKeepHistory(keepHistory: Boolean) {
        _uiState.update { it.copy(settings = it.settings.copy(keepHistory = keepHistory)) }
        persistCurrentState()
    }

    fun setOpenNewTabsNextToCurrent(enabled: Boolean) {
        _uiState.update { it.copy(settings = it.settings.copy(openNewTabsNextToCurrent = enabled)) }
        persistCurrentState()
    }

    fun setPageRendering(rendering: PageRendering) {
        _uiState.update { it.copy(settings = it.settings.copy(pageRendering = rendering)) }
        persistCurrentState()
    }

    fun setRestoreTabsOnStartup(restoreTabsOnStartup: Boolean) {
        _uiState.update {
            it.copy(settings = it.settings.copy(restoreTabsOnStartup = restoreTabsOnStartup))
        }
        persistCurrentState()
    }

    fun setReverseSwipeDirection(reverseSwipeDirection: Boolean) {
        _uiState.update {
            it.copy(settings = it.settings.copy(reverseSwipeDirection = reverseSwipeDirection))
        }
        persistCurrentState()
    }

    // Within this method the parameter shadows the engine property; only the settings are touched.
    fun setSearchEngine(engine: SearchEngine) {
        _uiState.update { it.copy(settings = it.settings.copy(searchEngine = engine)) }
        persistCurrentState()
    }

    fun setSitePermission(
        origin: String,
        kind: SitePermissionKind,
        state: SitePermissionState?,
        embeddedOrigin: String?,
    ) {
        // The input is reduced to its origin, and an address with no origin does nothing. The
        // engine is updated before the local list.
        val origin = SiteOrigins.originOf(origin) ?: return
        engine.setSitePermission(origin, kind, state, embeddedOrigin)
        // A changed answer ends any one-time grant of the kind, and anything but
        // an allow stops a capture of it.
        forgetAllowedOnce(origin, kind)
        // Only a change to ALLOW leaves a running capture alone.
        if (state != SitePermissionState.ALLOW) stopCapturing(origin, setOf(kind))

        // With no embedded origin, every entry of the origin and kind is removed, whatever its
        // embedded origin.
        if (state == null) {
            // Forgetting is being asked again.
            _sitePermissions.update {
                it.filterNot { entry ->
                    entry.origin == origin && entry.kind == kind &&
                        (embeddedOrigin == null || entry.embeddedOrigin == embeddedOrigin)
                }
            }
            return
        }

        // Storage access without an embedded origin updates every entry of the
        // origin in place.
        if (kind == SitePermissionKind.STORAGE_ACCESS && embeddedOrigin == null) {
            _sitePermissions.update {
                it.map { entry ->
                    if (entry.origin == origin && entry.kind == kind) entry.copy(state = state) else entry
                }
            }
            return
        }

        // Any other case stores or replaces the single entry for the origin, kind and embedded
        // origin.
        rememberSitePermission(origin, kind, state, embeddedOrigin)
    }

    // The empty path is the root split. Both stored ratios take the same value and are clamped.
    fun setSplitPreset(ratio: Float) {
        _uiState.update {
            it.copy(
                layout = it.layout.updateRatio("") { ratio },
                splitRatios = SplitRatios(ratio, ratio).clamped(),
            )
        }
        persistCurrentState()
    }

    // Called while dragging: nothing is saved here (commitSplitRatios does that), and an unchanged
    // layout leaves the state untouched.
    fun setSplitRatio(path: String, ratio: Float) {
        _uiState.update { state ->
            val layout = state.layout.updateRatio(path) { ratio }
            if (layout == state.layout) state
            else state.copy(layout = layout, splitRatios = state.splitRatios.following(layout))
        }
    }

    fun setSwipeNavigation(swipeNavigation: Boolean) {
        _uiState.update {
            it.copy(settings = it.settings.copy(swipeNavigation = swipeNavigation))
        }
        persistCurrentState()
    }

    // Not persisted. Only terminal tabs are renamed, and an equal title leaves the tab unchanged.
    fun setTerminalTitle(tabId: String, title: String) {
        _uiState.update { state ->
            state.copy(
                tabs = state.tabs.map { tab ->
                    if (tab.id == tabId && tab.isTerminal && tab.title != title) {
                        tab.copy(title = title)
                    } else tab
                },
            )
        }
    }

    // Flips the mode of the tab in the pane. Internal tabs only change the stored flag; web tabs
    // get a session if needed and are switched at once.
    fun toggleDesktopMode(paneIndex: Int = _uiState.value.activePaneIndex) {
        val tab = _uiState.value.tabForPane(paneIndex) ?: return
        val enableDesktopMode = !tab.desktopMode

        if (!tab.isInternalPage) {
            ensureSessionCreated(tab).apply { setDesktopMode(enableDesktopMode) }
        }

        _uiState.update { state ->
            state.copy(
                tabs = state.tabs.map {
                    if (it.id == tab.id) it.copy(desktopMode = enableDesktopMode) else it
                }
            )
        }
        persistCurrentState()
    }

    /**
     * Lands a layout with the focus on [focusedTabId]'s pane, or the current pane
     * when that tab is not in the layout.
     */
    private fun applyLayout(
        state: BrowserUiState,
        layout: PaneNode,
        focusedTabId: String? = null,
        tabs: List<BrowserTab> = state.tabs,
    ) {
        val ids = layout.tabIds
        // For example, with panes [A, B] and a focus on C, which is not in the layout, the current
        // pane is kept. A current index of 3 after a shrink to two panes is clamped to 1.
        val paneIndex = focusedTabId?.let(ids::indexOf)?.takeIf { it >= 0 }
            ?: state.activePaneIndex.coerceIn(0, ids.lastIndex)
        val active = tabs.firstOrNull { it.id == ids[paneIndex] }
        // The state is built from the caller's snapshot, not the live value.
        _uiState.value = state.copy(
            layout = layout,
            splitRatios = state.splitRatios.following(layout),
            activePaneIndex = paneIndex,
            tabs = tabs,
            addressBarInput = if (state.isAddressBarFocused) state.addressBarInput else addressTextFor(active),
        )
        // The sync runs before the save, so a fullscreen it ends is not saved.
        syncSessions()
        persistCurrentState()
    }

    /** Opens a new tab without taking the screen from the one being looked at. */
    fun openTabInBackground(url: String, openerTabId: String?): String {
        val state = _uiState.value
        val opener = state.tabs.firstOrNull { it.id == openerTabId }
        // The tab inherits the opener's desktop mode and counts as opened by a page whenever an
        // opener tab is found.
        val tab = createTabModel(resolve(url), opener?.desktopMode)
            .copy(openedByPage = opener != null)

        if (!tab.isInternalPage) ensureSessionCreated(tab)

        val openerIndex = state.tabs.indexOfFirst { it.id == openerTabId }
        val tabs = if (state.settings.openNewTabsNextToCurrent && openerIndex >= 0) {
            state.tabs.toMutableList().apply { add(openerIndex + 1, tab) }
        } else {
            state.tabs + tab
        }

        // Whatever is in front stays in front.
        applyLayout(state, state.layout, focusedTabId = state.activeTabId, tabs = tabs)
        return tab.id
    }

    fun showTerminalTarget(tabId: String, target: TerminalTarget) {
        val tab = _uiState.value.tabs.firstOrNull { it.id == tabId } ?: return
        if (!tab.isTerminal) return
        // Only terminal tabs switch target; other tabs and unknown ids are ignored.
        showInternalPage(tabId, TerminalUrls.urlFor(target))
    }

    fun toggleBookmarkForActiveTab() {
        val state = _uiState.value
        val activeTab = state.activeTab ?: return
        if (!activeTab.isWebPage) return
        // Matched on the exact address. A second toggle removes the bookmark, and new bookmarks
        // are put first.
        val existing = state.bookmarks.firstOrNull { it.url == activeTab.url }
        val bookmarks = if (existing != null) {
            state.bookmarks.filterNot { it.id == existing.id }
        } else {
            listOf(BookmarkItem(idGenerator(), activeTab.displayTitle, activeTab.url)) + state.bookmarks
        }
        _uiState.value = state.copy(bookmarks = bookmarks)
        persistCurrentState()
    }

    /**
     * Closes a tab. A pane that showed it gets the nearest tab not already on
     * screen, or a new blank tab when there is none.
     */
    fun closeTab(tabId: String) {
        val state = _uiState.value
        val index = state.tabs.indexOfFirst { it.id == tabId }
        if (index < 0) return

        // The session and the content mark go before the state changes.
        engine.closeSession(tabId)
        tabsWithContent.remove(tabId)
        // Questions about a tab that no longer is have nowhere to go.
        endPermissionsOf(tabId)

        val tabs = state.tabs.filterNot { it.id == tabId }.toMutableList()
        var layout = state.layout
        // A tab not in any pane only leaves the list; the layout is untouched.
        if (layout.contains(tabId)) {
            // Only a tab not already in a pane can take the place; one in another
            // pane would end up on screen twice.
            val held = state.paneTabIds
            // Candidates exclude every tab in a pane. The score is |offset|*2, minus 1 when the
            // tab comes after the closed one: offset +1 scores 1 and offset −1 scores 2, so of two
            // equally near tabs the later one has the lower score. With none left, a new blank tab
            // is added.
            val replacement = state.tabs
                .filter { it.id != tabId && it.id !in held }
                // Nearest in the list; on a tie, the tab before the closed one wins.
                .minByOrNull {
                    val offset = state.tabs.indexOf(it) - index
                    kotlin.math.abs(offset) * 2 - if (offset > 0) 1 else 0
                }
                ?: createTabModel("about:blank").also { tabs += it }

            layout = layout.replaceTab(tabId, replacement.id)
        }
        // Prompts of the closed tab are dropped with it.
        val surviving = state.pendingPrompts.filterNot { it.tabId == tabId }
        applyLayout(state.copy(pendingPrompts = surviving), layout, tabs = tabs)
    }

    /**
     * Closes the tab a page opened and returns to whoever opened it, in whatever
     * pane it still stands in.
     */
    private fun closeReturningToOpener(tabId: String) {
        val state = _uiState.value
        val tab = state.tabs.firstOrNull { it.id == tabId } ?: return
        // An opener that has already closed is no opener at all.
        val openerId = tab.openerTabId?.takeIf { opener -> state.tabs.any { it.id == opener } }
        val pane = state.paneIndexOf(tabId)
        // Acts only when the opener is still open and the closing tab is on screen.
        if (openerId != null && pane >= 0) {
            val openerPane = state.paneIndexOf(openerId)
            when {
                // The opener is not on screen: it takes the closing tab's pane.
                openerPane < 0 -> assignTabToPane(pane, openerId)
                // The opener is in another pane: focus follows it.
                pane == state.activePaneIndex -> focusPane(openerPane)
            }
        }
        // In the off-screen case the opener has already taken the pane, so closeTab finds no
        // layout slot to refill.
        closeTab(tabId)
    }

    fun selectAdjacentTab(offset: Int) {
        val state = _uiState.value
        if (state.tabs.size < 2) return
        val index = state.tabs.indexOfFirst { it.id == state.activeTabId }
        if (index < 0) return
        // Wraps around both ends; index 0 with offset −1 among four tabs gives 3.
        val target = Math.floorMod(index + offset, state.tabs.size)
        selectTab(state.tabs[target].id)
    }

    // A tab on screen gets focus in its pane; otherwise it replaces the active pane's tab.
    fun selectTab(tabId: String) {
        val state = _uiState.value
        if (state.tabs.none { it.id == tabId }) return

        val paneIndex = state.paneIndexOf(tabId)
        if (paneIndex >= 0) {
            focusPane(paneIndex)
            return
        }

        assignTabToPane(state.activePaneIndex, tabId)
    }

    /** Persists the split ratios set by [setSplitRatio]. */
    fun commitSplitRatios() {
        persistCurrentState()
    }

    // Keeps the current pane tabs in order, fills missing slots, cuts the list to the mode's pane
    // count and builds a preset tree from the current ratios.
    fun setLayoutMode(mode: LayoutMode) {
        val state = _uiState.value
        val updatedTabs = state.tabs.toMutableList()
        val targetPaneTabIds = state.paneTabIds.toMutableList()
        val mainTabId = state.activeTabId

        ensurePaneSlotsFilled(
            requiredPaneCount = mode.paneCount,
            tabs = updatedTabs,
            targetPaneTabIds = targetPaneTabIds
        )

        val nextPaneTabIds = targetPaneTabIds.take(mode.paneCount).toMutableList()

        // The active tab stays on screen.
        mainTabId?.let { focusedTabId ->
            if (focusedTabId !in nextPaneTabIds) {
                // For example, panes [A, B, C, D] with D active, going to two panes, give [A, B]
                // and then [D, B].
                nextPaneTabIds[0] = focusedTabId
            }
        }

        applyLayout(
            state,
            PaneNode.preset(mode, nextPaneTabIds, state.splitRatios),
            focusedTabId = mainTabId,
            tabs = updatedTabs,
        )
    }

    // Each closeTab reads the fresh state, so the loop works on the list as it shrinks.
    fun closeOtherTabs(tabId: String) {
        val state = _uiState.value
        val visible = state.visibleTabIds.toSet()
        // Tabs on screen are kept along with the given one.
        val closing = state.tabs.map { it.id }.filter { it != tabId && it !in visible }
        for (id in closing) {
            closeTab(id)
        }
    }

    fun dropTabOnPane(tabId: String, paneIndex: Int, zone: DropZone) {
        val state = _uiState.value
        // An invalid pane index or a drop onto the tab's own pane does nothing.
        val targetTabId = state.paneTabIds.getOrNull(paneIndex) ?: return
        if (targetTabId == tabId) return
        if (state.tabs.none { it.id == tabId }) return

        // The tab leaves its old place before it is put in the new one; a null tree aborts the
        // drop.
        val stripped = state.layout.remove(tabId) ?: return
        // CENTER replaces the target pane's tab, which leaves the screen. Other zones split the
        // target pane.
        val updatedLayout = if (zone == DropZone.CENTER) {
            stripped.replaceTab(targetTabId, tabId)
        } else {
            stripped.split(targetTabId, tabId, zone)
        }
        // A tree that lost the dropped tab is not applied.
        if (!updatedLayout.contains(tabId)) return

        applyLayout(state, updatedLayout, focusedTabId = tabId)
    }

    fun swapPanes(firstIndex: Int, secondIndex: Int) {
        val state = _uiState.value
        val firstTabId = state.paneTabIds.getOrNull(firstIndex) ?: return
        val secondTabId = state.paneTabIds.getOrNull(secondIndex) ?: return
        if (firstTabId == secondTabId) return

        // Focus stays on the current pane index.
        applyLayout(state, state.layout.swapTabs(firstTabId, secondTabId))
    }

    // Ignores an invalid pane index or an unknown tab; focus moves to the tab's new pane.
    fun assignTabToPane(paneIndex: Int, tabId: String) {
        val state = _uiState.value
        val targetPaneTabId = state.paneTabIds.getOrNull(paneIndex) ?: return
        if (state.tabs.none { it.id == tabId }) return

        // A tab already on screen trades places with this pane's tab, so one
        // page is never in two panes at once.
        val updatedLayout = if (state.layout.contains(tabId)) {
            state.layout.swapTabs(tabId, targetPaneTabId)
        } else {
            state.layout.replaceTab(targetPaneTabId, tabId)
        }

        applyLayout(state, updatedLayout, focusedTabId = tabId)
    }

    // An out-of-range or already active pane does nothing, not even a sync.
    fun focusPane(paneIndex: Int) {
        val state = _uiState.value
        if (paneIndex !in 0 until state.paneCount) return
        if (paneIndex == state.activePaneIndex) return

        val activeTab = state.tabForPane(paneIndex)
        _uiState.value = state.copy(
            activePaneIndex = paneIndex,
            addressBarInput = if (state.isAddressBarFocused) state.addressBarInput else addressTextFor(activeTab)
        )
        syncSessions()
        persistCurrentState()
    }

    // The layout decides whether a pane can be removed; a null tree means nothing changes.
    fun closePane(paneIndex: Int = _uiState.value.activePaneIndex) {
        val state = _uiState.value
        val tabId = state.paneTabIds.getOrNull(paneIndex) ?: return
        val updatedLayout = state.layout.remove(tabId) ?: return

        // When the closed pane held the active tab, that tab is no longer in the tree, so
        // applyLayout keeps the clamped current index.
        applyLayout(state, updatedLayout, focusedTabId = state.activeTabId)
    }

    /** Puts the active tab into a two-pane split, on the left or on the right. */
    fun splitCurrentTab(onLeft: Boolean) {
        val activeTabId = _uiState.value.activeTabId ?: return
        // Each step reads the state afresh, since every call below replaces it.
        if (_uiState.value.layoutMode != LayoutMode.SPLIT_1X2) {
            setLayoutMode(LayoutMode.SPLIT_1X2)
        }
        val wantedPane = if (onLeft) 0 else 1
        // A swap moves the active tab to the wanted side.
        if (_uiState.value.paneIndexOf(activeTabId) != wantedPane) {
            swapPanes(0, 1)
        }
        // Focus goes to whichever pane now holds the active tab.
        focusPane(_uiState.value.paneIndexOf(activeTabId))
    }

    fun swapFocusedPane() {
        val state = _uiState.value
        val paneCount = state.paneCount
        if (paneCount < 2) return
        val current = state.activePaneIndex
        // Wraps around; with three panes, pane 2 swaps with pane 0.
        val next = (current + 1) % paneCount
        swapPanes(current, next)
        // Focus follows the tab that moved.
        focusPane(next)
    }

    /** Removes duplicate panes, then fills [targetPaneTabIds] up to [requiredPaneCount]. */
    private fun ensurePaneSlotsFilled(
        requiredPaneCount: Int,
        tabs: MutableList<BrowserTab>,
        targetPaneTabIds: MutableList<String>
    ) {
        // One tab is never shown in two panes.
        val distinct = LinkedHashSet(targetPaneTabIds)
        // LinkedHashSet keeps the first place of each id, so [A, B, A] becomes [A, B].
        targetPaneTabIds.clear()
        targetPaneTabIds.addAll(distinct)

        while (targetPaneTabIds.size < requiredPaneCount) {
            // Tabs not on screen are used in list order. With none left, blank tabs are created
            // and also added to tabs, so both lists change in place.
            val reusableTab = tabs.firstOrNull { it.id !in targetPaneTabIds }
            if (reusableTab != null) {
                targetPaneTabIds += reusableTab.id
            } else {
                val fallbackTab = createTabModel("about:blank")
                tabs += fallbackTab
                targetPaneTabIds += fallbackTab.id
            }
        }
    }

    private fun recordHistory(tabId: String, url: String?, title: String?) {
        // Nothing is recorded while keeping history is off, and this does not clear what was
        // already kept.
        if (!_uiState.value.settings.keepHistory) return
        val tab = _uiState.value.tabs.firstOrNull { it.id == tabId } ?: return
        // Only web addresses are recorded; internal and blank pages never appear in history.
        if (url != null && url.isNotBlank() && UrlResolver.isWebUrl(url)) {
            // Move-to-top: a revisit is a fresh visit, not a duplicate row.
            val entry = HistoryEntry(url, tab.title, clock())
            // The row for the address moves to the top with a fresh time. The list is capped at
            // the newest 1000 rows, so the oldest falls off.
            updateHistory { (listOf(entry) + it.filterNot { existing -> existing.url == url }).take(1000) }
        } else if (title != null && title.isNotBlank() && UrlResolver.isWebUrl(tab.url)) {
            // A title that arrives after the page was recorded patches its row.
            val existing = _history.value.firstOrNull { it.url == tab.url }
            // The title patch applies to the tab's current address and only when the row exists
            // with a different title.
            if (existing != null && existing.title != title) {
                updateHistory {
                    it.map { entry -> if (entry.url == tab.url) entry.copy(title = title) else entry }
                }
            }
        }
    }

    private fun restoreInitialState() {
        val persisted = repository.loadState()

        // Settings go in first, so createTabModel below reads the saved desktop-mode default.
        _uiState.value = BrowserUiState(settings = persisted.settings)

        val restoreTabs = persisted.settings.restoreTabsOnStartup

        // With restore off, saved tabs are ignored and one blank tab is opened.
        val initialTabs = if (restoreTabs) {
            persisted.tabs.toMutableList()
        } else {
            mutableListOf()
        }

        if (initialTabs.isEmpty()) {
            initialTabs += createTabModel("about:blank")
        }

        val tabIds = initialTabs.map { it.id }.toSet()

        // The saved tree is used when there is one; otherwise a preset is built
        // from the saved pane slots and split ratios.
        val layout = (if (restoreTabs) persisted.layout?.sanitized(tabIds) else null)
            ?: run {
                // Without restore, the layout is always the single-pane preset.
                val targetLayoutMode = if (restoreTabs) persisted.layoutMode else LayoutMode.SINGLE_1X1
                // Saved slots that name tabs which no longer exist are dropped before the filling.
                val slotTabs = persisted.paneTabIds.filter(tabIds::contains).toMutableList()

                ensurePaneSlotsFilled(
                    requiredPaneCount = targetLayoutMode.paneCount,
                    tabs = initialTabs,
                    targetPaneTabIds = slotTabs,
                )
                PaneNode.preset(targetLayoutMode, slotTabs, persisted.splitRatios)
            }

        val panes = layout.tabIds
        // The saved pane index is clamped into the tree's range.
        val activePaneIndex = persisted.activePaneIndex.coerceIn(0, panes.lastIndex)
        val activeTab = initialTabs.firstOrNull { it.id == panes[activePaneIndex] }

        // Applied before any session is created.
        engine.setEnhancedPrivacy(persisted.settings.enhancedPrivacy)

        // The full state is rebuilt at once, with the ratios clamped and then fitted to the tree.
        _uiState.value = BrowserUiState(
            layout = layout,
            splitRatios = persisted.splitRatios.clamped().following(layout),
            tabs = initialTabs,
            activePaneIndex = activePaneIndex,
            bookmarks = persisted.bookmarks,
            addressBarInput = addressTextFor(activeTab),
            settings = persisted.settings,
        )

        // The sync creates sessions for visible tabs; the save writes back any repairs made above.
        syncSessions()
        persistCurrentState()
        refreshSitePermissions()
    }

    fun closeTabLeftBehindByDownload(request: DownloadRequest) {
        // Closes a tab opened only to carry a download. Tabs the user opened, or tabs that have
        // shown a page, stay open.
        val tab = _uiState.value.tabs.firstOrNull { it.id == request.tabId } ?: return
        // A tab a page opened that never showed anything is closed.
        if (tab.openedByPage && tab.id !in tabsWithContent) {
            closeTab(tab.id)
        }
    }

    fun navigatePane(paneIndex: Int, rawInput: String) {
        val tab = _uiState.value.tabForPane(paneIndex) ?: return
        val target = resolve(rawInput)

        // Internal addresses are not loaded into the pane's tab: terminals and Settings take their
        // own route.
        if (isInternalUrl(target)) {
            val terminal = TerminalUrls.parse(target)
            if (terminal != null) {
                openTerminal(terminal)
            } else {
                openSettings(SettingsSection.fromUrl(target))
            }
            return
        }

        // The session is made before the state changes, so loadUrl below has a target.
        val session = ensureSessionCreated(tab)

        _uiState.update { state ->
            val navigated = state.copy(
                tabs = state.tabs.map {
                    if (it.id != tab.id) return@map it
                    // Security and crash flags are reset until the engine reports on the new page.
                    it.copy(url = target, isSecure = false, crashed = false)
                }
            )
            // The address bar changes only for the active pane and only when the user is not
            // typing.
            navigated.copy(
                addressBarInput = if (paneIndex == state.activePaneIndex && !state.isAddressBarFocused) {
                    addressTextFor(navigated.activeTab)
                } else {
                    state.addressBarInput
                }
            )
        }

        session.loadUrl(target)
        syncSessions()
        persistCurrentState()
    }

    fun onAddressBarChange(input: String) {
        _uiState.update { it.copy(addressBarInput = input) }
    }

    fun onAddressBarFocusChange(focused: Boolean) {
        _uiState.update { state ->
            state.copy(
                // Leaving the bar puts the tab's address back.
                addressBarInput = if (!focused) addressTextFor(state.activeTab) else state.addressBarInput,
                isAddressBarFocused = focused,
            )
        }
    }

    fun submitAddressBar() {
        val snapshot = _uiState.value
        // A blank entry puts the tab's address back and leaves the bar.
        if (snapshot.addressBarInput.isBlank()) {
            _uiState.update {
                it.copy(addressBarInput = addressTextFor(it.activeTab), isAddressBarFocused = false)
            }
            return
        }

        // The resolved address is shown in the bar; navigatePane resolves it again.
        val target = resolve(snapshot.addressBarInput)
        _uiState.update { it.copy(addressBarInput = target, isAddressBarFocused = false) }
        navigatePane(snapshot.activePaneIndex, target)
    }

    fun openSettings(section: SettingsSection? = null) {
        val state = _uiState.value
        val existingSettings = state.tabs.firstOrNull { it.isSettingsPage }
        val activeTab = state.activeTab
        val url = (section ?: SettingsSection.APPEARANCE).url

        // A Settings tab is reused, switching section only when one is given. A new-tab page with
        // no back or forward history becomes Settings. Anything else opens a new tab.
        when {
            existingSettings != null -> {
                if (section != null) showInternalPage(existingSettings.id, section.url)
                selectTab(existingSettings.id)
            }
            // A fresh new-tab page becomes Settings instead of being left behind.
            activeTab?.isNewTabPage == true &&
                !activeTab.canGoBack &&
                !activeTab.canGoForward -> showInternalPage(activeTab.id, url)

            else -> openNewTab(url)
        }
    }

    /** Put [url] on screen inside [tabId], closing its web session. */
    private fun showInternalPage(tabId: String, url: String) {
        // The web session goes first, and the tab's questions and grants end with it.
        engine.closeSession(tabId)
        endPermissionsOf(tabId)

        // All web fields are reset, so the internal page shows no stale title, progress or
        // navigation.
        _uiState.update { state ->
            val tabs = state.tabs.map {
                if (it.id == tabId) it.copy(url = url, title = "", isLoading = false, progress = 0,
                    canGoBack = false, canGoForward = false, isSecure = false, crashed = false)
                else it
            }
            state.copy(
                tabs = tabs,
                addressBarInput = if (!state.isAddressBarFocused && state.activeTabId == tabId) url
                else state.addressBarInput,
            )
        }
        persistCurrentState()
    }

    /** Shows the most fitting open tab of [url]'s site, or opens one. */
    fun showTabForSite(url: String): String? {
        val origin = SiteOrigins.originOf(url) ?: return null
        val state = _uiState.value
        val visible = state.visibleTabIds.toSet()
        // Ordered by focus stamp first, with being on screen breaking ties; a never-focused tab
        // counts as 0.
        val tab = state.tabs
            .filter { it.isWebPage && SiteOrigins.originOf(it.url) == origin }
            // Most recently focused first, then on screen.
            .maxWithOrNull(
                compareBy<BrowserTab>({ tabFocusedAt[it.id] ?: 0L }, { it.id in visible }),
            )
        val fullscreenTabId = state.fullscreenTabId
        // A fullscreen held by another tab ends first, so the chosen tab can be seen.
        if (fullscreenTabId != null && fullscreenTabId != tab?.id) {
            exitFullscreen()
        }
        if (tab == null) {
            // No tab of the site is open, so a new one is opened and its id returned.
            return openNewTab(url)
        }
        selectTab(tab.id)
        return tab.id
    }

    fun removeHistoryEntry(url: String) {
        updateHistory { it.filterNot { existing -> existing.url == url } }
    }

    // Only a real change triggers a sync.
    fun setWindowShown(windowShown: Boolean) {
        if (this.windowShown == windowShown) return
        this.windowShown = windowShown
        syncSessions()
    }

    fun goBack(index: Int = _uiState.value.activePaneIndex) {
        val state = _uiState.value
        val tab = state.tabForPane(index) ?: return
        // With no history left, a tab that can still go back closes to its opener.
        if (!tab.canGoBack && state.canNavigateBack(tab)) {
            // The engine reports no back history, but canNavigateBack still allows going back, so
            // the tab closes and returns to its opener.
            closeReturningToOpener(tab.id)
            return
        }
        engine.getSession(tab.id)?.goBack()
    }

    fun goForward(index: Int = _uiState.value.activePaneIndex) {
        val tab = _uiState.value.tabForPane(index) ?: return
        engine.getSession(tab.id)?.goForward()
    }

    fun reloadOrStop(index: Int = _uiState.value.activePaneIndex) {
        val tab = _uiState.value.tabForPane(index) ?: return
        // Internal tabs and tabs without a session are ignored. A loading page is stopped; a
        // loaded one is reloaded.
        if (!tab.isWebPage) return
        val session = engine.getSession(tab.id) ?: return
        if (tab.isLoading) {
            session.stop()
        } else {
            session.reload()
        }
    }

    fun openBookmark(url: String) {
        val target = PageAddress.of(url)
        val tab = target?.let(::tabForBookmark)
        // An address PageAddress cannot parse, or no matching open tab, goes to the new-tab page
        // or a new tab.
        if (target == null || tab == null) {
            openInEmptyOrNewTab(url)
            return
        }
        val state = _uiState.value
        // Another tab's fullscreen is ended first.
        state.fullscreenTabId?.takeIf { it != tab.id }?.let { exitFullscreen() }
        if (tab.id != state.activeTabId) {
            // Show the tab that is already open rather than opening a duplicate.
            selectTab(tab.id)
        } else {
            // The tab is already on screen; it only navigates when it is not on
            // the bookmarked page itself.
            val current = PageAddress.of(tab.url)
            // An active tab already on the bookmarked page is left as it is.
            if (current == null || !current.isSamePageAs(target)) {
                navigatePane(state.activePaneIndex, url)
            }
        }
    }

    /** The best open page for [bookmark], or null when there is none. */
    private fun tabForBookmark(bookmark: PageAddress): BrowserTab? {
        val state = _uiState.value
        val onScreen = state.visibleTabIds.toSet()
        // This is the opposite priority to showTabForSite: being on screen counts first, then the
        // focus stamp.
        return state.tabs
            .filter { it.isWebPage && PageAddress.of(it.url)?.isUnder(bookmark) == true }
            // On screen first, then most recently focused.
            .maxWithOrNull(
                compareBy<BrowserTab>({ it.id in onScreen }, { tabFocusedAt[it.id] ?: 0L }),
            )
    }

    fun openBookmarkInNewTab(url: String) {
        openNewTab(url = url)
    }

    private fun openInEmptyOrNewTab(url: String) {
        val state = _uiState.value
        val currentTab = state.activeTab
        // A new-tab page in the active pane is reused; anything else gets a new tab.
        if (currentTab?.isNewTabPage == true) {
            navigatePane(state.activePaneIndex, url)
        } else {
            openNewTab(url)
        }
    }

    fun openHistoryEntry(url: String) {
        openInEmptyOrNewTab(url)
    }

    fun clearHistory() {
        updateHistory { emptyList() }
    }

    private fun updateHistory(transform: (List<HistoryEntry>) -> List<HistoryEntry>) {
        val updated = transform(_history.value)
        // An unchanged list is neither published nor saved.
        if (updated == _history.value) return
        _history.value = updated
        historyStore.save(updated)
    }

    fun openTerminal(target: TerminalTarget = TerminalTarget.Picker): String {
        val url = TerminalUrls.urlFor(target)
        val activeTab = _uiState.value.activeTab
        // A new-tab page with no back or forward history becomes the terminal, and its own id is
        // returned.
        return if (activeTab?.isNewTabPage == true &&
            !activeTab.canGoBack &&
            !activeTab.canGoForward
        ) {
            showInternalPage(activeTab.id, url)
            activeTab.id
        } else {
            openNewTab(url)
        }
    }

    fun showSettingsSection(tabId: String, section: SettingsSection) =
        showInternalPage(tabId, section.url)

    fun closeFindInPage() {
        // Highlights are cleared in the tab that owned the finder.
        _findInPage.value?.let { engine.getSession(it.tabId)?.clearFindInPage() }
        _findInPage.value = null
    }

    /**
     * Opens the finder if it is shut, or asks an open one for focus again.
     */
    fun openFindInPage() {
        val tab = _uiState.value.activeTab ?: return
        if (!tab.isWebPage || engine.getSession(tab.id) == null) return
        // A repeat on the same tab only counts up focusRequests, which lets the UI refocus the
        // bar. Any other case starts a new finder with the count at 1.
        _findInPage.value = _findInPage.value?.takeIf { it.tabId == tab.id }
            ?.let { it.copy(focusRequests = it.focusRequests + 1) }
            ?: run {
                // A finder open on another tab leaves no highlights behind.
                _findInPage.value?.let { engine.getSession(it.tabId)?.clearFindInPage() }
                FindInPageState(tabId = tab.id, focusRequests = 1)
            }
    }

    fun updateFindQuery(query: String) {
        val state = _findInPage.value ?: return
        // An unchanged query sends no new search.
        if (query == state.query) return
        _findInPage.value = state.copy(query = query, result = null)

        // An empty query clears the page's highlights instead of searching.
        if (query.isEmpty()) engine.getSession(state.tabId)?.clearFindInPage()
        else search(state.tabId, query, backwards = false, matchCase = state.matchCase)
    }

    fun findNext() = findAgain(backwards = false)

    fun findPrevious() = findAgain(backwards = true)

    fun setFindMatchCase(enabled: Boolean) {
        val state = _findInPage.value ?: return
        if (state.matchCase == enabled) return
        _findInPage.value = state.copy(matchCase = enabled, result = null)
        // A new case setting searches again forward, from a cleared result.
        if (state.query.isNotEmpty()) search(state.tabId, state.query, false, enabled)
    }

    private fun findAgain(backwards: Boolean) {
        val state = _findInPage.value ?: return
        if (state.query.isEmpty()) return
        search(state.tabId, state.query, backwards, state.matchCase)
    }

    private fun search(tabId: String, query: String, backwards: Boolean, matchCase: Boolean) {
        // The result arrives later through a callback, after the user may have typed further or
        // switched tabs.
        engine.getSession(tabId)?.findInPage(query, backwards, matchCase) { result: FindResult ->
            _findInPage.update { state ->
                // A result for another tab or an older query is dropped.
                if (state == null || state.tabId != tabId || state.query != result.query) {
                    state
                } else {
                    state.copy(result = result)
                }
            }
        }
    }

    fun printPage(paneIndex: Int = _uiState.value.activePaneIndex) {
        val tab = _uiState.value.tabForPane(paneIndex) ?: return
        // Nothing on screen to render.
        if (!tab.isWebPage) return

        // The pane is focused before the engine is asked to print.
        focusPane(paneIndex)
        engine.getSession(tab.id)?.print()
    }

    /** Closes the preview and deletes its PDF. */
    fun dismissPrintPreview() {
        val preview = _printPreview.value ?: return
        // The close is recorded before the delete, so a page print arriving just after is dropped
        // by onPrintReady.
        closePrintPreview()
        File(preview.pdfPath).delete()
    }

    private fun closePrintPreview() {
        _printPreview.value = null
        // This stamp drives the window checked in onPrintReady.
        printPreviewClosedAt = clock()
    }

    /**
     * Sends the rendered PDF into the ordinary download path.
     */
    fun savePrintPreviewAsPdf(fileName: String): Boolean {
        val preview = _printPreview.value ?: return false
        // Without a handler, or when the file cannot be opened, false is returned and the preview
        // stays open.
        val handler = downloadHandler ?: return false

        val file = File(preview.pdfPath)
        val stream = try { FileInputStream(file) } catch (_: IOException) { return false }

        closePrintPreview()

        // The handler gets the open stream, not the path, and the file is deleted as soon as the
        // handler returns. A preview with no page address passes "".
        handler(DownloadRequest(
            null,
            preview.pageUrl ?: "",
            DownloadFileNames.sanitize(PrintPreview.pdfFileName(fileName)),
            "application/pdf",
            file.length(),
            true,
            stream,
        ))
        file.delete()
        return true
    }

    /** Hands the rendered PDF to the printer and closes the preview. */
    fun takePrintPreviewForPrinter(): PrintPreview? {
        // The PDF is not deleted here; the caller takes it over.
        val preview = _printPreview.value ?: return null
        closePrintPreview()
        return preview
    }

    fun dismissPageMenu() {
        _pageMenu.value = null
    }

    fun onPageMenuAction(action: PageMenuAction) {
        val menu = _pageMenu.value ?: return
        // Any action closes the menu.
        _pageMenu.value = null
        // Read after the menu is closed. It is negative when the tab is no longer on screen, and
        // the pane-bound actions below are then skipped.
        val pane = _uiState.value.paneIndexOf(menu.tabId)
        when (action) {
            PageMenuAction.OPEN_LINK_IN_NEW_TAB ->
                menu.openableLinkUrl?.let { openTabInBackground(it, openerTabId = menu.tabId) }
            PageMenuAction.OPEN_LINK_IN_SPLIT ->
                menu.openableLinkUrl?.let { openBeside(it, besideTabId = menu.tabId) }
            PageMenuAction.OPEN_MEDIA_IN_NEW_TAB ->
                menu.openableMediaUrl?.let { openTabInBackground(it, openerTabId = menu.tabId) }
            PageMenuAction.BACK -> if (pane >= 0) goBack(pane)
            PageMenuAction.FORWARD -> if (pane >= 0) goForward(pane)
            // Reload needs no pane, so it also works for a tab no longer on screen.
            PageMenuAction.RELOAD -> engine.getSession(menu.tabId)?.reload()
            PageMenuAction.BOOKMARK -> {
                if (pane >= 0) {
                    focusPane(pane)
                    toggleBookmarkForActiveTab()
                }
            }
            PageMenuAction.FIND_IN_PAGE -> {
                if (pane >= 0) {
                    focusPane(pane)
                    openFindInPage()
                }
            }
            PageMenuAction.PRINT -> {
                if (pane >= 0) {
                    printPage(pane)
                }
            }
            // Not handled here.
            PageMenuAction.SCREENSHOT,
            PageMenuAction.COPY_LINK,
            PageMenuAction.COPY_LINK_TEXT,
            PageMenuAction.COPY_IMAGE,
            PageMenuAction.COPY_MEDIA_ADDRESS,
            PageMenuAction.COPY_PAGE_ADDRESS -> Unit
        }
    }

    fun shutdown() {
        // Runs in this order: the preview PDF is deleted, the state is saved, open questions are
        // dismissed, local grants and captures are dropped, and finally every session closes.
        dismissPrintPreview()
        persistCurrentState()
        // Open questions are answered rather than dropped.
        pendingPermissions.keys.toList()
            .forEach { resolvePermission(it, PermissionAnswer.DISMISS) }
        allowedOnce.clear()
        captures.clear()
        engine.closeAll()
    }

    fun refreshSitePermissions() {
        // The engine replies through a callback, and its list replaces the local one whole.
        engine.loadSitePermissions { permissions: List<SitePermissionEntry> ->
            _sitePermissions.value = permissions.sortedWith(sitePermissionOrder)
        }
    }

    /** Dismisses every open question of [tabId] and drops its grants and captures. */
    private fun endPermissionsOf(tabId: String) {
        // Used when a tab closes or turns into an internal page.
        pendingPermissions.filterValues { it.tabId == tabId }.keys.forEach {
            resolvePermission(it, PermissionAnswer.DISMISS)
        }
        allowedOnce.remove(tabId)
        captures.remove(tabId)
    }

    /**
     * Forgets one-time grants of [kind] for [origin] in every tab, or all of them
     * when [kind] is null.
     */
    private fun forgetAllowedOnce(origin: String, kind: SitePermissionKind?) {
        // Works on a copy of the entries, so the map can change inside the loop. For example, a
        // grant of {CAMERA, MICROPHONE} minus CAMERA leaves {MICROPHONE}; minus both removes the
        // grant.
        allowedOnce.entries.toList().filter { it.value.origin == origin }.forEach { (tabId, entry) ->
            val remaining = if (kind == null) emptySet() else entry.kinds - kind
            if (remaining.isEmpty()) allowedOnce.remove(tabId)
            else allowedOnce[tabId] = entry.copy(kinds = remaining)
        }
    }

    // A new-tab page, or no tab, shows an empty bar.
    private fun addressTextFor(tab: BrowserTab?): String =
        tab?.takeUnless { it.isNewTabPage }?.url ?: ""

    private data class AllowedOnce(val origin: String, val kinds: Set<SitePermissionKind>)
    private data class Capture(val pageOrigin: String?, val devices: Set<SitePermissionKind>)

    // Reads the desktop-mode default from the current settings unless an override is given.
    private fun createTabModel(url: String, desktopModeOverride: Boolean? = null): BrowserTab {
        return BrowserTab(
            id = idGenerator(),
            url = url,
            desktopMode = desktopModeOverride ?: _uiState.value.settings.desktopSiteByDefault
        )
    }

    // Leading whitespace and letter case are ignored.
    private fun isInternalUrl(url: String): Boolean =
        url.trim().startsWith("rem://", ignoreCase = true)

    // Turns typed text into an address using the selected search engine's query URL.
    private fun resolve(input: String): String =
        UrlResolver.resolveInput(input, _uiState.value.settings.searchEngine.queryUrl)

    private fun ensureSessionCreated(tab: BrowserTab): BrowserSessionHandle {
        // An existing session is reused. Internal tabs would be created with an empty address.
        return engine.getSession(tab.id) ?: engine.createSession(
            tab.id,
            if (tab.isInternalPage) "" else tab.url,
            tab.desktopMode,
            sessionListener
        )
    }

    // Writes the full snapshot each time. A layout mode of SPLIT_1_2, or none, is written as
    // GRID_2X2; the layout tree is written alongside it.
    private fun persistCurrentState() {
        val currentState = _uiState.value
        val persistedLayout = currentState.layoutMode
            ?.takeIf { it != LayoutMode.SPLIT_1_2 }
            ?: LayoutMode.GRID_2X2
        repository.saveState(
            PersistedBrowserState(
                layoutMode = persistedLayout,
                splitRatios = currentState.splitRatios,
                tabs = currentState.tabs,
                paneTabIds = currentState.paneTabIds,
                activePaneIndex = currentState.activePaneIndex,
                bookmarks = currentState.bookmarks,
                settings = currentState.settings,
                layout = currentState.layout,
            )
        )
    }
}
