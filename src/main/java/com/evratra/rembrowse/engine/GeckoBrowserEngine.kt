/*
 * Keeps one GeckoSession per tab id and turns each session's Gecko callbacks into
 * SessionEventListener calls tagged with that tab id. createSession either opens and loads a new
 * session at once or, while adoptNewTab is running, hands it back unopened as a page's pop-up.
 * attachSessionToView, detachView and closeSession move sessions between GeckoViews and record in
 * sessionOwners which view last showed each session. Most view and session work goes through
 * runOnMain, so calls made off the main thread take effect later. A bundled helper extension,
 * installed at construction, sends messages that each session turns into context-menu and
 * open-link requests, and GeckoSitePermissions receives the permission and page-lifecycle events.
 */
package com.evratra.rembrowse.engine

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import com.evratra.rembrowse.data.SitePermissionStore
import com.evratra.rembrowse.data.UploadCache
import com.evratra.rembrowse.model.PageContextMenu
import com.evratra.rembrowse.model.PageMediaType
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState
import com.evratra.rembrowse.util.ErrorPages
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebRequestError
import org.mozilla.geckoview.WebResponse

/**
 * Manages GeckoSession instances, one per tab.
 * All session lifecycle must occur on the main (UI) thread.
 */
class GeckoBrowserEngine(
    context: Context,
    runtime: GeckoRuntime?,
    sitePermissionStore: SitePermissionStore,
    requester: AndroidPermissionRequester?,
) : BrowserEngine {

    /**
     * runOnMain posts to this handler when called off the main thread, and the pop-up fallback
     * timer in createSession is posted here too.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Uses the runtime passed in, or builds one with createRuntime from the application context;
     * it is public, so other code can share the same runtime.
     */
    val runtime: GeckoRuntime = runtime ?: createRuntime(context.applicationContext)

    private val appContext = context.applicationContext
    private val uploads = UploadCache(appContext)
    /**
     * Keyed by tab id; getSession reads it from any thread, and createSession returns the existing
     * handle when a tab id is already present.
     */
    private val sessions = ConcurrentHashMap<String, GeckoSessionHandle>()
    /**
     * Maps each session to the GeckoView it was last attached to; with weak keys, a session
     * nothing else references drops out of the map on its own.
     */
    private val sessionOwners = WeakHashMap<GeckoSession, GeckoView>()
    /**
     * Shared by every session, and fed the location, page-start, page-gone and session-closed
     * events from the delegates installed below.
     */
    private val sitePermissions = GeckoSitePermissions(appContext, sitePermissionStore, requester)

    /**
     * Kotlin runs this block in declaration order, after the properties above it and before the
     * ones declared below it, so uploads, appContext and sitePermissions already exist here.
     */
    init {
        uploads.clearPrevious()
        GeckoPagePrinter.clearLeftoverPrintFiles(appContext)
        installPageMenuHelper()
        sitePermissions.start()
    }

    /**
     * Invoked with the session a handle reports as focused.
     */
    var onFocusedSessionChanged: ((GeckoSession) -> Unit)? = null

    // ── Pop-ups ──────────────────────────────────────────────────────────────
    // A page's request to open a new window is handed to the listener through
    // this one hook, then answered with the session created for it.
    private var currentListener: SessionEventListener? = null
    /**
     * True only while adoptNewTab is inside listener.onNewTabRequested; createSession reads it to
     * tell that the session it builds is a pop-up.
     */
    private var adoptionArmed = false
    /**
     * Where createSession leaves the unopened pop-up session for adoptNewTab to return.
     */
    private var adoptedSession: GeckoSession? = null

    /**
     * Asks the listener to open [url] as a new tab requested by tab [parentTabId]
     * and returns the GeckoSession created for it. Returns null when no listener
     * is registered or no session was created.
     */
    fun adoptNewTab(url: String, parentTabId: String?): GeckoSession? {
        // With no listener yet, meaning no createSession has run, there is no one to open the tab,
        // so onNewSession answers Gecko with null.
        val listener = currentListener ?: return null

        // The listener is expected to call createSession synchronously inside onNewTabRequested;
        // clearing adoptedSession first means a stale session from an earlier request cannot be
        // returned.
        adoptionArmed = true
        adoptedSession = null
        // The finally block clears the flag even if the listener throws, so a later ordinary
        // createSession is not mistaken for a pop-up.
        try {
            listener.onNewTabRequested(url, parentTabId)
        } finally {
            adoptionArmed = false
        }

        // Stays null when the listener created no session, or created it only after this returned,
        // for example by posting to the main thread.
        val session = adoptedSession
        adoptedSession = null
        return session
    }

    override fun createSession(
        tabId: String,
        initialUrl: String,
        useDesktopMode: Boolean,
        listener: SessionEventListener,
    ): BrowserSessionHandle {
        // For a duplicate tab id the existing handle is returned unchanged: the new URL, desktop
        // flag and listener are ignored, and currentListener is not updated.
        sessions[tabId]?.let { return it }
        // The most recently supplied listener is the one adoptNewTab asks to open pop-ups.
        currentListener = listener

        // A pop-up is only ever created from GeckoSession.NavigationDelegate.onNewSession,
        // which runs on the main thread while adoptNewTab holds this flag.
        val adopted = adoptionArmed && Looper.myLooper() == Looper.getMainLooper()
        // Disarmed at once so that only the first session created during one onNewTabRequested
        // callback is adopted; any later one is opened normally.
        if (adopted) adoptionArmed = false

        // Desktop mode switches both the user agent and the viewport; private mode is off and
        // tracking protection is on for every session.
        val settings = GeckoSessionSettings.Builder()
            .usePrivateMode(false)
            .useTrackingProtection(true)
            .userAgentMode(if (useDesktopMode) GeckoSessionSettings.USER_AGENT_MODE_DESKTOP else GeckoSessionSettings.USER_AGENT_MODE_MOBILE)
            .viewportMode(if (useDesktopMode) GeckoSessionSettings.VIEWPORT_MODE_DESKTOP else GeckoSessionSettings.VIEWPORT_MODE_MOBILE)
            .suspendMediaWhenInactive(false) // retain playback when collapsed
            .build()

        val session = GeckoSession(settings)
        // The callback reads onFocusedSessionChanged each time it fires, so a hook assigned after
        // the session exists is still used.
        val handle = GeckoSessionHandle(tabId, runtime, session, mainHandler, listener) {
            onFocusedSessionChanged?.invoke(it)
        }

        // Mirror state before the GeckoSession is ever opened
        handle.lastUrl = initialUrl

        // Delegates go on before the session is registered or opened, so no early Gecko event is
        // missed.
        installDelegates(session, handle, listener)
        // Returns at once if the helper extension is not installed yet; the install callback later
        // subscribes every session in the map, which is why the handle is stored just below.
        listenForPageMenus(handle)
        sessions[tabId] = handle

        if (adopted) {
            // Deliberately NOT opened here, nor loaded: the session is handed
            // back to Gecko, which opens it itself.
            handle.awaitingGeckoOpen = true
            // adoptNewTab picks this up after onNewTabRequested returns and gives it to Gecko
            // through onNewSession.
            adoptedSession = session

            // Fallback in case Gecko never opens the session.
            mainHandler.postDelayed({ handle.openIfGeckoNeverDid() }, 2_000L)
        } else {
            // A blank initial URL opens the session without loading anything; off the main thread
            // this is posted, so the handle is returned before the session opens.
            runOnMain {
                if (!session.isOpen) session.open(runtime)
                if (initialUrl.isNotBlank()) session.loadUri(initialUrl)
            }
        }

        return handle
    }

    /**
     * Each delegate closes over handle, tabId and listener, so every Gecko event reaches the
     * listener tagged with this tab; most updates set only the named fields of
     * SessionNavigationUpdate.
     */
    private fun installDelegates(session: GeckoSession, handle: GeckoSessionHandle, listener: SessionEventListener) {
        val tabId = handle.tabId

        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onLocationChange(session: GeckoSession, url: String?, perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>, hasUserGesture: Boolean) {
                // Null or blank URLs are neither stored nor reported, but sitePermissions still
                // receives the call with the raw URL.
                if (!url.isNullOrBlank()) {
                    handle.lastUrl = url
                    listener.onSessionUpdated(tabId, SessionNavigationUpdate(url = url))
                }
                sitePermissions.onLocationChange(handle, url, perms)
            }
            override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
                listener.onSessionUpdated(tabId, SessionNavigationUpdate(canGoBack = canGoBack))
            }
            override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
                listener.onSessionUpdated(tabId, SessionNavigationUpdate(canGoForward = canGoForward))
            }
            // Gecko asks for a session to host a pop-up; the answer is the unopened session built
            // through the listener, or null if none was made.
            override fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession?> =
                GeckoResult.fromValue(adoptNewTab(uri, tabId))

            // Resolving onto a data: URI shows a page ErrorPages has built for
            // this error.
            override fun onLoadError(session: GeckoSession, uri: String?, error: WebRequestError): GeckoResult<String?> {
                // A null URI becomes an empty string before it goes into the error page.
                val (title, message) = describeLoadError(error)
                return GeckoResult.fromValue(
                    ErrorPages.buildDataUrl(uri.orEmpty(), title, message),
                )
            }
        }

        session.mediaDelegate = object : GeckoSession.MediaDelegate {
            override fun onRecordingStatusChanged(session: GeckoSession, devices: Array<GeckoSession.MediaDelegate.RecordingDevice>) {
                // Only devices that are currently recording count
                val active = devices.filter { it.status == GeckoSession.MediaDelegate.RecordingDevice.Status.RECORDING }
                val capturing = active
                    .mapNotNull {
                        // Other device types are dropped, and the set merges duplicates: two
                        // recording microphones give just {MICROPHONE}.
                        when (it.type) {
                            GeckoSession.MediaDelegate.RecordingDevice.Type.CAMERA -> SitePermissionKind.CAMERA
                            GeckoSession.MediaDelegate.RecordingDevice.Type.MICROPHONE -> SitePermissionKind.MICROPHONE
                            else -> null
                        }
                    }
                    .toSet()
                // True as soon as at least one camera or microphone is recording; the device set
                // is reported with the page origin sitePermissions holds for this tab.
                listener.onRecordingChanged(tabId, capturing.isNotEmpty())
                listener.onCaptureDevicesChanged(tabId, capturing, sitePermissions.pageOriginOf(tabId))
            }
        }

        session.contentDelegate = object : GeckoSession.ContentDelegate {
            override fun onTitleChange(session: GeckoSession, title: String?) {
                // The title is stored even when null or blank, which makes the print title fall
                // back to the host, but the listener only hears about non-blank titles.
                handle.lastTitle = title
                if (!title.isNullOrBlank()) {
                    listener.onSessionUpdated(tabId, SessionNavigationUpdate(title = title))
                }
            }

            // A response Gecko hands off instead of rendering; it is passed on
            // to the listener as a download request.
            override fun onExternalResponse(session: GeckoSession, response: WebResponse) {
                // A response without a body is dropped without telling the listener.
                val body = response.body ?: return
                // The lambda lets downloadRequestFrom turn a MIME type into a file extension
                // through the platform MimeTypeMap.
                listener.onDownloadRequested(
                    downloadRequestFrom(
                        tabId,
                        response.uri,
                        response.headers,
                        response.skipConfirmation,
                        body,
                    ) { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) },
                )
            }

            override fun onFullScreen(session: GeckoSession, fullScreen: Boolean) {
                listener.onFullScreenChanged(tabId, fullScreen)
            }

            override fun onContextMenu(
                session: GeckoSession,
                screenX: Int,
                screenY: Int,
                element: GeckoSession.ContentDelegate.ContextElement,
            ) {
                // Only image, video and audio elements count as media; every other element type
                // gives NONE.
                val mediaKind = when (element.type) {
                    GeckoSession.ContentDelegate.ContextElement.TYPE_IMAGE -> PageMediaType.IMAGE
                    GeckoSession.ContentDelegate.ContextElement.TYPE_VIDEO -> PageMediaType.VIDEO
                    GeckoSession.ContentDelegate.ContextElement.TYPE_AUDIO -> PageMediaType.AUDIO
                    else -> PageMediaType.NONE
                }
                // Starts from the pointer-anchored menu, then adds the element: blank links become
                // null, link text is trimmed with empty text becoming null, and a media URL is
                // kept only when the element is media.
                listener.onContextMenuRequested(
                    contextMenuAtPointer(session, tabId).copy(
                        linkUrl = element.linkUri?.takeIf { it.isNotBlank() },
                        linkText = element.textContent?.trim()?.takeIf { it.isNotEmpty() },
                        mediaUrl = element.srcUri?.takeIf { it.isNotBlank() && mediaKind != PageMediaType.NONE },
                        mediaType = mediaKind,
                    ),
                )
            }

            // A window.close() from the page.
            override fun onCloseRequest(session: GeckoSession) {
                listener.onCloseRequested(tabId)
            }

            // Clears the capture indicators once the page's content is gone.
            private fun captureEnded() {
                listener.onRecordingChanged(tabId, false)
                listener.onCaptureDevicesChanged(tabId, emptySet(), null)
            }

            // A crash and a kill differ only in the log line and the true or false passed to
            // onContentProcessGone; both first clear permission state and the capture indicators.
            override fun onCrash(session: GeckoSession) {
                Log.w("GeckoBrowserEngine", "Content process crashed for tab $tabId")
                sitePermissions.onPageGone(handle)
                captureEnded()
                handle.onContentProcessGone(true)
            }

            override fun onKill(session: GeckoSession) {
                Log.w("GeckoBrowserEngine", "Content process was killed for tab $tabId")
                sitePermissions.onPageGone(handle)
                captureEnded()
                handle.onContentProcessGone(false)
            }
        }

        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(session: GeckoSession, url: String) {
                sitePermissions.onPageStart(handle, url)
                // Arguments here are positional: the URL first, then null, true, 10 and other
                // values in SessionNavigationUpdate's parameter order, so check that order before
                // changing any of them.
                listener.onSessionUpdated(tabId, SessionNavigationUpdate(
                    url,
                    null,
                    true,
                    10,
                    null,
                    null,
                    false,
                    false,
                    true,
                ))
            }
            override fun onProgressChange(session: GeckoSession, progress: Int) {
                // Any progress below 100 counts as still loading: 60 reports loading, 100 reports
                // done.
                listener.onSessionUpdated(tabId, SessionNavigationUpdate(
                    isLoading = progress < 100,
                    progress = progress,
                ))
            }
            // Reports loading finished at 100 whether or not the page loaded successfully.
            override fun onPageStop(session: GeckoSession, success: Boolean) {
                listener.onSessionUpdated(tabId, SessionNavigationUpdate(
                    isLoading = false,
                    progress = 100,
                ))
            }
            override fun onSecurityChange(session: GeckoSession, securityInfo: GeckoSession.ProgressDelegate.SecurityInformation) {
                // A connection the user made a certificate exception for is reported as not
                // secure, even when isSecure is true.
                listener.onSessionUpdated(
                    tabId,
                    SessionNavigationUpdate(isSecure = securityInfo.isSecure && !securityInfo.isException),
                )
            }
            override fun onSessionStateChange(session: GeckoSession, sessionState: GeckoSession.SessionState) {
                // Kept on the handle only; nothing is sent to the listener.
                handle.lastState = sessionState
            }
        }

        // All sessions share one upload cache, the same one the constructor cleared.
        session.promptDelegate = GeckoPagePrompts(tabId, listener, appContext, uploads)
        session.permissionDelegate = sitePermissions.delegateFor(handle)
        // The first lambda allows printing only when the view recorded for this session still
        // shows it and the tab is visible; the title falls back from a non-blank page title to the
        // host of the last URL.
        session.printDelegate = GeckoPagePrinter(
            appContext,
            session,
            // Whether this session is the one its view shows and the tab is visible.
            { sessionOwners[session].let { it != null && it.session === session && handle.isVisible } },
            { handle.lastTitle?.takeIf { t -> t.isNotBlank() } ?: handle.lastUrl?.let { Uri.parse(it).host } },
            { file, title, pdf -> listener.onPrintReady(tabId, file.path, title, pdf) },
        )
    }

    /**
     * Goes up by one for each menu built, so two menus at the same position still differ: the
     * first gets 1, the next 2.
     */
    private var contextMenuSerial = 0L

    /**
     * A context menu for [tabId], anchored at the last pointer position the
     * view showing [session] received.
     */
    private fun contextMenuAtPointer(session: GeckoSession, tabId: String): PageContextMenu {
        // Without a recorded view, or with a view that is not a PaneGeckoView, the anchor is null
        // and so are x and y.
        val anchor = (sessionOwners[session] as? PaneGeckoView)?.lastPointerPosition
        return PageContextMenu(
            tabId = tabId,
            x = anchor?.x,
            y = anchor?.y,
            serial = ++contextMenuSerial,
        )
    }

    // ── Page-provided context menus ──────────────────────────────────────────
    // The helper extension is bundled with the app and installed as a built-in.

    private var pageMenuHelper: WebExtension? = null

    /**
     * Errors thrown at once and errors reported through the result are both only logged; without
     * the helper, pages produce no page-menu or open-link requests.
     */
    private fun installPageMenuHelper() {
        runCatching {
            runtime.webExtensionController
                .ensureBuiltIn(PAGE_MENU_EXTENSION_URL, PAGE_MENU_EXTENSION_ID)
                .accept(
                    { ext -> ext?.let { pageMenuHelper = it; sessions.values.forEach(::listenForPageMenus) } },
                    { e -> Log.w("GeckoBrowserEngine", "Page menu helper could not be installed", e) },
                )
        }.onFailure {
            Log.w("GeckoBrowserEngine", "Page menu helper could not be installed", it)
        }
    }

    private fun listenForPageMenus(handle: GeckoSessionHandle) {
        // Sessions created before the helper is ready return here and are subscribed later by the
        // install callback.
        val helper = pageMenuHelper ?: return
        runOnMain {
            runCatching {
                // Registered for the native app name given last; a failure is logged and this tab
                // simply gets no page-menu messages.
                handle.session.webExtensionController.setMessageDelegate(helper, object : WebExtension.MessageDelegate {
                    override fun onMessage(
                        nativeApp: String,
                        message: Any,
                        sender: WebExtension.MessageSender,
                    ): GeckoResult<Any>? {
                        // The type field can match only one of pageMenu and openLink, so a message
                        // leads to at most one request, and null is returned so the extension gets
                        // no reply.
                        if (isPageMenuMessage(message)) {
                            handle.listener.onContextMenuRequested(
                                contextMenuAtPointer(handle.session, handle.tabId),
                            )
                        }
                        // A link the helper asks to open in a new tab
                        linkOpenRequest(message)?.let {
                            handle.listener.onOpenLinkRequested(handle.tabId, it.url, it.inForeground)
                        }
                        return null
                    }
                }, "rembrowse_page_menu")
            }.onFailure { Log.w("GeckoBrowserEngine", "Could not listen for page menus in tab ${handle.tabId}", it) }
        }
    }

    override fun getSession(tabId: String): BrowserSessionHandle? = sessions[tabId]

    /**
     * Shows the session of tab [tabId] in [geckoView], taking it from any other
     * view that held it and releasing whatever session [geckoView] held before.
     */
    fun attachSessionToView(tabId: String, geckoView: GeckoView) {
        // An unknown tab id is ignored.
        val handle = sessions[tabId] ?: return
        val session = handle.session
        runOnMain {
            // Already shown in this view: nothing changes, not even the active state.
            if (geckoView.session === session) return@runOnMain

            val previous = sessionOwners[session]
            // The earlier view is released only if it still holds this session, so a view that has
            // since moved to another tab is left alone.
            if (previous != null && previous !== geckoView && previous.session === session) {
                previous.releaseSession()
            }

            // Whatever session this view showed is released, and its owner entry is dropped only
            // if this view was that owner.
            val displaced = geckoView.session
            if (displaced != null && displaced !== session) {
                geckoView.releaseSession()
                if (sessionOwners[displaced] === geckoView) sessionOwners.remove(displaced)
            }

            // A pop-up still waiting for Gecko to open it is left closed.
            val pending = handle.awaitingGeckoOpen
            // A pop-up still waiting for Gecko is attached without being opened.
            if (!session.isOpen && !pending) {
                session.open(runtime)
            }
            geckoView.setSession(session)

            // setActive is skipped while the session is not open, as with a waiting pop-up.
            if (session.isOpen) {
                // Only the visible tab is active.
                session.setActive(handle.isVisible)
            }

            // Ownership is recorded last, once the view holds the session.
            sessionOwners[session] = geckoView
        }
    }

    /** Detach [geckoView] from whatever session it holds. Call before releasing the view. */
    fun detachView(geckoView: GeckoView) {
        // Only the owner entry that points at this view is removed.
        runOnMain {
            val session = geckoView.session
            if (session != null) {
                geckoView.releaseSession()
                if (sessionOwners[session] === geckoView) sessionOwners.remove(session)
            }
        }
    }

    override fun closeSession(tabId: String) {
        // The map entry is removed at once, so getSession returns null immediately even when the
        // rest is posted; an unknown tab id is ignored.
        val handle = sessions.remove(tabId) ?: return
        runOnMain {
            // The owning view is released only if it still shows this session, before permissions
            // are told and the handle is closed.
            sessionOwners.remove(handle.session)?.let { v ->
                if (v.session === handle.session) v.releaseSession()
            }
            sitePermissions.onSessionClosed(handle)
            handle.close()
        }
    }

    override fun closeAll() {
        // Keys are copied first because closeSession removes entries from the map during the loop.
        sessions.keys.toList().forEach(::closeSession)
    }

    /**
     * Apply the enhanced tracking-protection level to the shared runtime,
     * on the main thread.
     */
    override fun setEnhancedPrivacy(enabled: Boolean) {
        // The changes are wrapped in runCatching, so a failure is logged and not rethrown to the
        // caller.
        runOnMain {
            runCatching {
                runtime.settings.contentBlocking
                    // Anti-tracking category flags: enhanced set or default set
                    .setAntiTracking(if (enabled) 750 else 46)
                    // Default enhanced-tracking-protection level
                    .setEnhancedTrackingProtectionLevel(1)
                    .setStrictSocialTrackingProtection(enabled)
            }.onFailure { Log.w("GeckoBrowserEngine", "Could not update tracking protection", it) }
        }
    }

    /**
     * These three run on the main thread; called from elsewhere they return before sitePermissions
     * acts, and results come only through onResult.
     */
    override fun loadSitePermissions(onResult: (List<SitePermissionEntry>) -> Unit) =
        runOnMain { sitePermissions.load(onResult) }

    override fun setSitePermission(origin: String, kind: SitePermissionKind, state: SitePermissionState?, embeddedOrigin: String?) =
        runOnMain { sitePermissions.set(origin, kind, state, embeddedOrigin) }

    override fun clearSitePermissions(origin: String) =
        runOnMain { sitePermissions.clear(origin) }

    /**
     * On the main thread the block runs before this returns; from any other thread it is posted
     * and runs later, so callers must not expect its effects right away.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    companion object {
        /**
         * EngineConfig.prepare gets the files directory, the smallest screen width in dp and
         * whether a mouse or touchpad is present; a null result means no config file is set.
         */
        fun createRuntime(appContext: Context): GeckoRuntime {
            val servedConfig = EngineConfig.prepare(
                appContext.filesDir,
                appContext.resources.configuration.smallestScreenWidthDp,
                PointerDevices.hasMouseOrTouchpad(appContext),
            )
            val settings = GeckoRuntimeSettings.Builder()
                // Use the prepared config file when there is one
                .apply { servedConfig?.let { configFilePath(it) } }
                .extensionsProcessEnabled(true)
                .extensionsWebAPIEnabled(true)
                .aboutConfigEnabled(true)
                .webManifest(true)
                .javaScriptEnabled(true)
                .doubleTapZoomingEnabled(true)
                // Focused fields do not zoom the page
                .inputAutoZoomEnabled(false)
                .consoleOutput(false)
                .build()
            return GeckoRuntime.create(appContext, settings)
        }

        /**
         * Whether the argument is a pageMenu message from the helper
         * extension.
         */
        internal fun isPageMenuMessage(message: Any?): Boolean {
            // Anything that is not a JSONObject is rejected; optString gives an empty string for a
            // missing type, which does not match.
            val json = message as? JSONObject ?: return false
            return json.optString("type") == "pageMenu"
        }

        /**
         * An http(s) link the helper extension asks to open, from an
         * `openLink` message, or null when the argument is not one.
         */
        internal fun linkOpenRequest(message: Any?): LinkOpenRequest? {
            val json = message as? JSONObject ?: return null
            if (json.optString("type") != "openLink") return null
            val url = json.optString("url")
            if (!url.startsWith("https://", ignoreCase = true) &&
                !url.startsWith("http://", ignoreCase = true)
            ) return null
            return LinkOpenRequest(
                url = url,
                inForeground = json.optBoolean("foreground", false),
            )
        }

        /**
         * A human title and explanation for a navigation [error], for the
         * data: page the browser shows instead. Unlisted codes get the
         * generic treatment rather than the raw Gecko number named.
         */
        internal fun describeLoadError(error: WebRequestError): Pair<String, String> = when (error.code) {
            // Errors with the same cause share one wording, for example malformed URI and unknown
            // protocol, or the four safe-browsing codes.
            WebRequestError.ERROR_MALFORMED_URI,
            WebRequestError.ERROR_UNKNOWN_PROTOCOL ->
                "That address isn't valid" to "Check the address for typing mistakes."
            WebRequestError.ERROR_UNKNOWN_HOST ->
                "Site not found" to "The address may be misspelled, or the site may no longer exist."
            WebRequestError.ERROR_PROXY_CONNECTION_REFUSED,
            WebRequestError.ERROR_UNKNOWN_PROXY_HOST ->
                "Proxy problem" to "The proxy server couldn't be reached. Check your proxy settings."
            WebRequestError.ERROR_CONNECTION_REFUSED,
            WebRequestError.ERROR_NET_RESET,
            WebRequestError.ERROR_NET_INTERRUPT ->
                "Can't connect" to "The site refused or dropped the connection. It may be down or busy."
            WebRequestError.ERROR_NET_TIMEOUT ->
                "The connection timed out" to "The site took too long to respond."
            WebRequestError.ERROR_OFFLINE ->
                "You're offline" to "Check your network connection and try again."
            WebRequestError.ERROR_REDIRECT_LOOP ->
                "Too many redirects" to "The page keeps redirecting and never finishes loading."
            WebRequestError.ERROR_SAFEBROWSING_MALWARE_URI,
            WebRequestError.ERROR_SAFEBROWSING_UNWANTED_URI,
            WebRequestError.ERROR_SAFEBROWSING_PHISHING_URI,
            WebRequestError.ERROR_SAFEBROWSING_HARMFUL_URI ->
                "Dangerous site blocked" to
                    "This page was reported as unsafe and has been blocked to protect you."
            WebRequestError.ERROR_FILE_NOT_FOUND,
            WebRequestError.ERROR_FILE_ACCESS_DENIED ->
                "File not available" to "The file doesn't exist or can't be opened."
            WebRequestError.ERROR_HTTPS_ONLY ->
                "Secure connection unavailable" to "This site doesn't support HTTPS."
            // Certificate and secure-connection errors.
            WebRequestError.ERROR_SECURITY_SSL,
            WebRequestError.ERROR_SECURITY_BAD_CERT,
            WebRequestError.ERROR_BAD_HSTS_CERT ->
                "This connection isn't secure" to
                    "The site's security certificate couldn't be verified, so the page was not loaded."
            else ->
                "This page couldn't be loaded" to "Something went wrong while loading the page."
        }

        /** The bundled extension that reports page-provided context menus. */
        private const val PAGE_MENU_EXTENSION_URL =
            "resource://android/assets/extensions/page_menu/"

        /** Id of the page-menu helper extension. */
        private const val PAGE_MENU_EXTENSION_ID = "page-menu@rembrowse"
    }
}
