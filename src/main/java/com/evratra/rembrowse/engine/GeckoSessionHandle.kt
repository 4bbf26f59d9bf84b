/*
 * Wraps one GeckoSession as a browser tab, forwarding tab commands to Gecko and skipping or
 * deferring them while the session is not open. Commands that need an open session go through
 * whenOpen, which runs them now, polls every 50 ms while awaitingGeckoOpen is set, or opens the
 * session itself. When the content process dies, onContentProcessGone marks the tab for restore,
 * and restore reopens the session and replays the saved state or last URL. Restore happens at once
 * for a visible tab, or later on reload or setVisible(true). Public commands reach the main thread
 * through runOnMain, while openIfGeckoNeverDid and onContentProcessGone run on their caller's
 * thread.
 */
package com.evratra.rembrowse.engine

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings

private const val TAG = "GeckoBrowserEngine"
/**
 * After a restore, a throttled crash report within this many milliseconds only marks the tab as
 * needing restore.
 */
private const val RESTORE_THROTTLE_MS = 10_000L
private const val SESSION_OPEN_POLL_MS = 50L

internal class GeckoSessionHandle(
    override val tabId: String,
    private val runtime: GeckoRuntime,
    val session: GeckoSession,
    private val mainHandler: Handler,
    internal val listener: SessionEventListener,
    private val onFocused: (GeckoSession) -> Unit,
) : BrowserSessionHandle {

    /**
     * Stored before the session opens, so openIfGeckoNeverDid or restore can load it later.
     */
    internal var lastUrl: String? = null
    internal var lastTitle: String? = null
    /**
     * When set, restore prefers this over lastUrl.
     */
    internal var lastState: GeckoSession.SessionState? = null
    /**
     * Once set by close, whenOpen, restore, openIfGeckoNeverDid and onContentProcessGone all
     * return without acting.
     */
    private var closed = false
    /**
     * Set when the content process dies and cleared by restore or by a new loadUrl, since a fresh
     * load replaces the old page.
     */
    private var needsRestore = false
    /**
     * Keeps the highlight-all display flag from being set again on every search.
     */
    private var findHighlightsAll = false
    /**
     * Measured with uptimeMillis, the same clock onContentProcessGone compares against.
     */
    private var lastRestoreAt = 0L
    internal var isVisible = false
        private set

    // Set while Gecko is expected to open the session on its own: whenOpen() waits for it, and
    // openIfGeckoNeverDid() opens the session directly if Gecko never does.
    internal var awaitingGeckoOpen = false

    override fun loadUrl(url: String) {
        runOnMain {
            lastUrl = url
            whenOpen {
                needsRestore = false
                session.loadUri(url)
            }
        }
    }

    override fun reload() {
        runOnMain {
            // After a crash, a plain reload would hit a dead session, so the saved page is
            // replayed instead.
            if (needsRestore) {
                restore()
            } else {
                whenOpen { session.reload() }
            }
        }
    }

    override fun stop() {
        runOnMain { if (session.isOpen) session.stop() }
    }

    override fun goBack() {
        runOnMain { if (session.isOpen) session.goBack() }
    }

    override fun goForward() {
        runOnMain { if (session.isOpen) session.goForward() }
    }

    override fun print() {
        runOnMain { if (session.isOpen) session.printPageContent() }
    }

    override fun setDesktopMode(desktop: Boolean) {
        runOnMain {
            session.settings.userAgentMode =
                if (desktop) GeckoSessionSettings.USER_AGENT_MODE_DESKTOP
                else GeckoSessionSettings.USER_AGENT_MODE_MOBILE
            session.settings.viewportMode =
                if (desktop) GeckoSessionSettings.VIEWPORT_MODE_DESKTOP
                else GeckoSessionSettings.VIEWPORT_MODE_MOBILE
            // Reloads so the current page picks up the new user agent and viewport; a session that
            // is not open just keeps the settings.
            if (session.isOpen) session.reload()
        }
    }

    override fun setVisible(visible: Boolean) {
        runOnMain {
            isVisible = visible
            when {
                // Restore comes first because it already calls setActive(isVisible) on the
                // reopened session.
                visible && needsRestore -> restore()
                session.isOpen -> session.setActive(visible)
                // Defer the activation until Gecko has opened the session.
                visible && awaitingGeckoOpen -> whenOpen { session.setActive(isVisible) }
            }
        }
    }

    /** Opens the adopted session directly if Gecko never opened it. */
    internal fun openIfGeckoNeverDid() {
        if (closed) return
        if (!awaitingGeckoOpen) return
        // Clearing the flag ends whenOpen polling: pending retries then find the session open here
        // and run their actions.
        awaitingGeckoOpen = false
        if (!session.isOpen) {
            Log.w(TAG, "Gecko did not open the adopted session for tab $tabId; opening it directly")
            session.open(runtime)
            session.setActive(isVisible)
            // A null or blank URL loads nothing, leaving an empty open session.
            lastUrl?.takeIf { it.isNotBlank() }?.let { session.loadUri(it) }
        }
    }

    override fun exitFullScreen() {
        runOnMain { if (session.isOpen) session.exitFullScreen() }
    }

    override fun findInPage(
        query: String,
        backwards: Boolean,
        matchCase: Boolean,
        onResult: (FindResult) -> Unit,
    ) {
        runOnMain {
            if (!session.isOpen) return@runOnMain
            val finder = session.finder
            if (!findHighlightsAll) {
                finder.displayFlags = GeckoSession.FINDER_DISPLAY_HIGHLIGHT_ALL
                findHighlightsAll = true
            }
            // Backwards and matchCase both true gives both bits; both false gives 0, a forward
            // case-insensitive search.
            val flags = (if (backwards) GeckoSession.FINDER_FIND_BACKWARDS else 0) or
                (if (matchCase) GeckoSession.FINDER_FIND_MATCH_CASE else 0)
            finder.find(query, flags).accept(
                { result ->
                    result ?: return@accept
                    onResult(FindResult(
                        query = result.searchString,
                        found = result.found,
                        current = result.current,
                        total = result.total,
                    ))
                },
                { error ->
                    Log.w(TAG, "Find in page failed", error)
                    // Failures are reported as no match for the query that was searched.
                    onResult(FindResult(query, found = false, current = 0, total = 0))
                },
            )
        }
    }

    override fun clearFindInPage() {
        runOnMain { if (session.isOpen) session.finder.clear() }
    }

    override fun setFocusedForExtensions(focused: Boolean) {
        runOnMain {
            // Any exception from the extension controller is swallowed, so onFocused still runs.
            runCatching {
                runtime.webExtensionController.setTabActive(session, focused)
            }
            // Let the application track the focused Gecko session.
            if (focused) onFocused(session)
        }
    }

    fun close() {
        runOnMain {
            closed = true
            awaitingGeckoOpen = false
            if (session.isOpen) session.close()
        }
    }

    internal fun onContentProcessGone(throttle: Boolean) {
        if (closed) return
        needsRestore = true
        // Example: restore at 5000 ms and crash at 12000 ms differ by 7000, under 10000, so the
        // restore is recent.
        val restoreWasRecent = SystemClock.uptimeMillis() - lastRestoreAt < RESTORE_THROTTLE_MS
        if (isVisible && !(throttle && restoreWasRecent)) {
            restore()
        } else {
            // Hidden or throttled tabs stay dead with needsRestore set until reload or
            // setVisible(true) restores them.
            listener.onSessionUpdated(
                tabId,
                SessionNavigationUpdate(null, null, false, 100, null, null, null, isVisible),
            )
        }
    }

    private fun restore() {
        if (closed) return
        needsRestore = false
        lastRestoreAt = SystemClock.uptimeMillis()
        // The session is reopened only if it is closed.
        if (!session.isOpen) session.open(runtime)
        session.setActive(isVisible)
        val state = lastState
        val url = lastUrl
        when {
            state != null -> session.restoreState(state)
            !url.isNullOrBlank() -> session.loadUri(url)
        }
        listener.onSessionUpdated(
            tabId,
            SessionNavigationUpdate(null, null, null, null, null, null, null, false),
        )
    }

    private fun whenOpen(action: () -> Unit) {
        if (closed) return
        // Polling repeats until the session opens, close is called, or openIfGeckoNeverDid clears
        // awaitingGeckoOpen.
        if (session.isOpen) {
            // Once open, later calls take the isOpen paths and openIfGeckoNeverDid does nothing.
            awaitingGeckoOpen = false
            action()
        } else if (awaitingGeckoOpen) {
            // Gecko is still opening the session; retry shortly.
            mainHandler.postDelayed({ whenOpen(action) }, SESSION_OPEN_POLL_MS)
        } else {
            // Nobody else will open the session: open it and run the action right away.
            session.open(runtime)
            // The action runs right after open within the same call.
            action()
        }
    }

    private fun runOnMain(action: () -> Unit) {
        // On the main thread the action runs inline, so a runOnMain nested inside another runs
        // before the outer call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }
}
