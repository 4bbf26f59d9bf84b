/*
 * Wraps GeckoView's web-extension controller and publishes installed extensions, the pending
 * permission prompt and the open action popup as state flows for the UI. Suspend calls such as
 * refreshInstalled, installFromUri, setEnabled and uninstall run on the main thread and
 * re-register action and tab delegates on every WebExtension instance they receive. Those
 * delegates feed defaultActions and sessionActions; refreshActionModels merges them for the active
 * session and rebuilds the published list. Icon rendering is coalesced through iconRendersPending
 * and mainHandler. Prompts wait in a queue, and the head is published until its onDecision
 * callback runs.
 */
package com.evratra.rembrowse.engine

import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.evratra.rembrowse.model.ExtensionInstallPrompt
import com.evratra.rembrowse.model.ExtensionPopupState
import com.evratra.rembrowse.model.ExtensionPromptKind
import com.evratra.rembrowse.model.InstalledExtension
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.Image
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebExtensionController

/**
 * GeckoView-backed implementation of [ExtensionManager].
 *
 *  - [rawExtensions] keeps the original [WebExtension] instances (needed
 *    for enable/disable/uninstall).
 *  - [InstalledExtension] is a derived view, rebuilt on demand, merging
 *    static metadata (id, name, version) with the [WebExtension.Action]
 *    in effect for the active session: a session-scoped action on top of
 *    the extension's default action.
 */
class GeckoExtensionManager(
    private val runtime: GeckoRuntime,
    /** Opens a tab for an extension and returns its Gecko session, or null. */
    private val openExtensionTab: (String) -> GeckoSession?,
    /** Opens a URL in a new tab. */
    private val openUrlInNewTab: (String) -> Unit,
) : ExtensionManager {

    /**
     * Every install, list, enable, uninstall and private-browsing call goes through this
     * controller.
     */
    private val controller = runtime.webExtensionController

    /**
     * Keyed by extension id; it is replaced whenever a call returns a newer WebExtension, because
     * the cached instance is the one passed back to the controller.
     */
    private val rawExtensions = ConcurrentHashMap<String, WebExtension>()
    /** Latest known *default* (no-specific-session) action per extension. */
    private val defaultActions = HashMap<String, WebExtension.Action>()
    /** Active content tab. Per-tab actions override defaults for this tab. */
    private var activeSession: GeckoSession? = null
    /** Latest session-scoped action per content session. */
    private val sessionActions =
        WeakHashMap<GeckoSession, MutableMap<String, WebExtension.Action>>()

    /** Rendered action icons, ready to hand to the UI. */
    private val iconBitmaps = HashMap<String, Bitmap>()

    /** Image instances already rendered or currently being rendered. */
    private val iconSources = HashMap<String, Image>()

    /**
     * Extensions whose icon render is scheduled or in flight. Repeated
     * icon changes are coalesced and applied at a calmer cadence.
     */
    private val iconRendersPending = HashSet<String>()
    /**
     * Used to post icon renders, so they run on the main thread after the current work finishes.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Icons are rendered at 32dp, and never below 32 pixels. */
    private val iconPixelSize: Int =
        (32 * Resources.getSystem().displayMetrics.density)
            .roundToInt()
            .coerceAtLeast(32)

    /** Extension ids whose install prompt is accepted without asking. */
    private val trustedInstallIds = HashSet<String>()
    /**
     * Ids already sent a private-browsing request while this manager exists; set membership limits
     * each id to a single request.
     */
    private val privateBrowsingRequested = HashSet<String>()

    /**
     * Per-extension uptime deadline; new tabs the extension opens before
     * it are ignored.
     */
    private val quietUntil = HashMap<String, Long>()

    /** Pending prompts, shown one at a time. */
    private val promptQueue = ArrayDeque<ExtensionInstallPrompt>()

    /**
     * Rewritten by refreshInstalled and by refreshActionModels; the last one only writes when the
     * mapped list differs.
     */
    private val _installedExtensions = MutableStateFlow<List<InstalledExtension>>(emptyList())
    override val installedExtensions: StateFlow<List<InstalledExtension>> =
        _installedExtensions.asStateFlow()

    /**
     * Always the head of promptQueue, or null when the queue is empty.
     */
    private val _pendingPrompt = MutableStateFlow<ExtensionInstallPrompt?>(null)
    override val pendingPrompt: StateFlow<ExtensionInstallPrompt?> = _pendingPrompt.asStateFlow()

    /**
     * Non-null exactly while a popup session is held in activePopupSession; dismissPopup clears
     * both together.
     */
    private val _activePopup = MutableStateFlow<ExtensionPopupState?>(null)
    override val activePopup: StateFlow<ExtensionPopupState?> = _activePopup.asStateFlow()

    /**
     * Owned by this manager: created in preparePopupSession and closed in dismissPopup.
     */
    private var activePopupSession: GeckoSession? = null

    /**
     * Lets the UI attach the popup's session to a view; it is null when no popup is open.
     */
    val popupGeckoSession: GeckoSession? get() = activePopupSession

    /**
     * Receives messages from the built-in popup viewport helper; the delegate is set on that
     * extension when ensureBuiltIn succeeds.
     */
    private val popupSizeMessages = object : WebExtension.MessageDelegate {
        override fun onMessage(
            nativeApp: String,
            message: Any,
            sender: WebExtension.MessageSender,
        ): GeckoResult<Any>? {
            // Messages that do not parse as a size are ignored. Returning null sends no reply back
            // to the extension.
            PopupContentSize.parse(message)?.let(::onPopupContentSize)
            return null
        }
    }

    /**
     * Delegates are configured before the helper install starts, so prompt requests that arrive
     * later already find the prompt delegate.
     */
    init {
        configureDelegates()
        installBuiltInHelpers()
    }

    /**
     * Installs the bundled popup viewport helper; refreshInstalled later hides it from the list
     * because it is built in.
     */
    private fun installBuiltInHelpers() {
        // Failures thrown while starting the call and failures reported through the GeckoResult
        // are both only logged; the manager works without the helper.
        runCatching {
            controller
                .ensureBuiltIn(
                    "resource://android/assets/extensions/popup_viewport/",
                    "extension-popups@rembrowse",
                )
                .accept(
                    { extension ->
                        extension?.setMessageDelegate(popupSizeMessages, "rembrowse")
                        Log.d(TAG, "Popup viewport helper ready")
                    },
                    { error ->
                        Log.w(TAG, "Popup viewport helper could not be installed", error)
                    },
                )
        }.onFailure { error ->
            Log.w(TAG, "Popup viewport helper could not be installed", error)
        }
    }

    /**
     * Copies the measured content size into the current popup state so the UI can size the popup.
     */
    private fun onPopupContentSize(size: PopupContentSize) {
        val current = _activePopup.value ?: return
        // A size from a different extension's popup is dropped, for example one that arrives after
        // the user switched popups.
        if (current.extensionId != size.extensionId) return
        _activePopup.value = current.copy(
            contentWidth = size.width,
            contentHeight = size.height,
        )
    }

    /**
     * Called when the visible tab changes, because session-scoped actions depend on which session
     * is active.
     */
    fun setActiveSession(session: GeckoSession) {
        // Reference equality skips a rebuild when the same session is set again.
        if (activeSession === session) return
        activeSession = session
        refreshActionModels()
    }

    // -- Delegates ----------------------------------------------------

    private fun configureDelegates() {
        // Each prompt kind turns the user's decision into the GeckoResult type that GeckoView
        // expects, through the shared queue in enqueuePrompt.
        controller.setPromptDelegate(object : WebExtensionController.PromptDelegate {
            override fun onInstallPromptRequest(
                extension: WebExtension,
                permissions: Array<out String>,
                origins: Array<out String>,
            ): GeckoResult<WebExtension.PermissionPromptResponse>? {
                // Only set during installTrusted for the expected id; that install is granted
                // without showing the UI.
                if (extension.id in trustedInstallIds) {
                    return GeckoResult.fromValue(WebExtension.PermissionPromptResponse(true, true))
                }
                // Returned still pending; it completes when the user decides through
                // dismissPrompt.
                val result = GeckoResult<WebExtension.PermissionPromptResponse>()
                // The single yes/no answer is used for both values of the permission response.
                enqueuePrompt(extension, permissions, origins, ExtensionPromptKind.INSTALL) {
                    allowed -> result.complete(WebExtension.PermissionPromptResponse(allowed, allowed))
                }
                return result
            }

            override fun onUpdatePrompt(
                currentlyInstalled: WebExtension,
                updatedExtension: WebExtension,
                newPermissions: Array<out String>,
                newOrigins: Array<out String>,
            ): GeckoResult<AllowOrDeny>? {
                // Updates use the new extension's metadata, so the prompt shows the version being
                // installed.
                val result = GeckoResult<AllowOrDeny>()
                enqueuePrompt(
                    updatedExtension, newPermissions, newOrigins, ExtensionPromptKind.UPDATE,
                ) { allowed ->
                    result.complete(if (allowed) AllowOrDeny.ALLOW else AllowOrDeny.DENY)
                }
                return result
            }

            override fun onOptionalPrompt(
                extension: WebExtension,
                permissions: Array<out String>,
                origins: Array<out String>,
            ): GeckoResult<AllowOrDeny>? {
                val result = GeckoResult<AllowOrDeny>()
                enqueuePrompt(
                    extension,
                    permissions,
                    origins,
                    ExtensionPromptKind.OPTIONAL_PERMISSIONS,
                ) { allowed ->
                    result.complete(if (allowed) AllowOrDeny.ALLOW else AllowOrDeny.DENY)
                }
                return result
            }
        })
    }

    /**
     * Builds a prompt, appends it to the queue and publishes the queue head. Prompts are answered
     * in arrival order: the UI only sees the first one.
     */
    private fun enqueuePrompt(
        extension: WebExtension,
        permissions: Array<out String>,
        origins: Array<out String>,
        kind: ExtensionPromptKind,
        complete: (Boolean) -> Unit,
    ) {
        // Blank names and versions fall back to the id and "1.0".
        val meta = extension.metaData
        // lateinit lets the onDecision lambda refer to the prompt it belongs to, so it can remove
        // exactly that entry from the queue.
        lateinit var prompt: ExtensionInstallPrompt
        // Origins are appended to permissions and duplicates are dropped, so the UI shows one
        // combined list.
        prompt = ExtensionInstallPrompt(
            extensionId = extension.id,
            extensionName = meta.name?.takeIf { it.isNotBlank() } ?: extension.id,
            version = meta.version?.takeIf { it.isNotBlank() } ?: "1.0",
            permissions = (permissions.toList() + origins.toList()).distinct(),
            kind = kind,
            onDecision = { allowed ->
                if (promptQueue.remove(prompt)) {
                    // remove succeeds only once, so a second decision for the same prompt does
                    // nothing. If completing the GeckoResult throws, the error is logged and the
                    // queue still moves on.
                    runCatching { complete(allowed) }
                        .onFailure { error ->
                            Log.w(TAG, "Extension prompt was already resolved", error)
                        }
                    // Publishes the next waiting prompt, or null when the queue is now empty.
                    _pendingPrompt.value = promptQueue.firstOrNull()
                }
            },
        )
        // Appending keeps the current head on screen; a new prompt only shows once the earlier
        // ones are decided.
        promptQueue.addLast(prompt)
        _pendingPrompt.value = promptQueue.firstOrNull()
    }

    // -- API ----------------------------------------------------------

    override suspend fun refreshInstalled(): Result<List<InstalledExtension>> =
        withContext(Dispatchers.Main.immediate) {
            // Any failure, including from the controller list call, becomes a Result.failure. The
            // published list is left unchanged in that case.
            runCatching {
                // Built-in extensions such as the popup helper are excluded from both the cache
                // and the list.
                val list = awaitResult(controller.list()).orEmpty()
                    .filterNot { it.isBuiltIn }
                // Cleared first, so an extension uninstalled elsewhere leaves no stale instance
                // behind.
                rawExtensions.clear()
                for (ext in list) {
                    rawExtensions[ext.id] = ext
                    // Delegates are set again on each fresh instance, because the listed objects
                    // may differ from the ones registered before.
                    registerDelegates(ext)
                }
                // Drop stale action models for extensions that are no longer installed.
                val liveIds = list.map { it.id }.toSet()
                // Action and icon caches keep only ids that are still installed. For example, with
                // ids {a, b} cached and only {a} listed, b's entries are dropped.
                defaultActions.keys.retainAll(liveIds)
                iconSources.keys.retainAll(liveIds)
                iconBitmaps.keys.retainAll(liveIds)
                iconRendersPending.retainAll(liveIds)
                // Schedules the icon render for each extension; requestIcon returns early when
                // that image is already rendered or a render is pending.
                list.forEach { requestIcon(it.id) }
                // For extensions not yet allowed in private browsing, the request is sent at most
                // once per id.
                list.forEach { allowInPrivateBrowsing(it) }
                // Sorting by lower-cased name gives a stable order regardless of case, for example
                // "alpha" before "Beta".
                list.map { it.toInstalled() }
                    .sortedBy { it.name.lowercase() }
                    .also { _installedExtensions.value = it }
            }
        }

    /**
     * Installs from a URI, using the prompt queue unless the id is trusted, and returns the
     * installed model.
     */
    override suspend fun installFromUri(uri: String): Result<InstalledExtension> =
        withContext(Dispatchers.Main.immediate) {
            try {
                val ext = awaitResult(controller.install(uri))
                    ?: error("Extension installation returned nothing")
                // Cached and wired before the refresh, so action callbacks from the new extension
                // are already stored.
                rawExtensions[ext.id] = ext
                registerDelegates(ext)
                val installed = ext.toInstalled()
                // The refresh's own Result is not checked; this install reports success from the
                // install call alone.
                refreshInstalled()
                Result.success(installed)
            } catch (cancel: CancellationException) {
                // Rethrown so coroutine cancellation stays cancellation instead of becoming a
                // failed Result.
                throw cancel
            } catch (t: Throwable) {
                // Known GeckoView install codes are turned into readable messages; any other error
                // is returned as it is.
                Result.failure(t.describeInstallFailure())
            }
        }

    /**
     * Installs a URI expected to contain one known id. Its permission prompt is accepted
     * automatically, and tabs it opens right after install are ignored.
     */
    override suspend fun installTrusted(uri: String, expectedId: String): Result<InstalledExtension> =
        withContext(Dispatchers.Main.immediate) {
            try {
                // Must be added before the install starts, since the prompt delegate checks this
                // set while the install is running.
                trustedInstallIds.add(expectedId)
                // Starts a 30-second window: with uptime 100000 ms, onNewTab returns null until
                // 130000 ms.
                quietUntil[expectedId] = SystemClock.uptimeMillis() + 30_000L
                // A failed install is returned unchanged; only a successful one has its id
                // checked.
                installFromUri(uri).let { result ->
                    val installed = result.getOrNull() ?: return@let result
                    if (installed.id != expectedId) {
                        // An extension with a different id is removed again, and the call fails
                        // whether or not that removal succeeds.
                        uninstall(installed.id)
                        Result.failure(
                            IllegalStateException(
                                "Installed ${installed.id} instead of $expectedId",
                            ),
                        )
                    } else {
                        result
                    }
                }
            } finally {
                // Trust is withdrawn on success, failure and cancellation alike; the quiet window
                // is left to run out.
                trustedInstallIds.remove(expectedId)
            }
        }

    /**
     * Enables or disables through the controller with the user as the source, then refreshes the
     * list.
     */
    override suspend fun setEnabled(extensionId: String, enabled: Boolean): Result<Unit> =
        withContext(Dispatchers.Main.immediate) {
            runCatching {
                // Only ids seen by an earlier refresh or install can be toggled.
                val ext = rawExtensions[extensionId]
                    ?: error("Extension $extensionId not found")
                val result = if (enabled) {
                    controller.enable(ext, WebExtensionController.EnableSource.USER)
                } else {
                    controller.disable(ext, WebExtensionController.EnableSource.USER)
                }
                // The controller returns a new instance; it replaces the cached one so later
                // metadata reads see the new enabled state.
                val updated = awaitResult(result)
                // Refresh the cached copy so subsequent getMetaData() reflects it.
                updated?.let {
                    rawExtensions[it.id] = it
                    registerDelegates(it)
                }
                // Disabling an extension must also dismiss any popup it's
                // currently showing.
                if (!enabled && _activePopup.value?.extensionId == extensionId) {
                    // A disabled extension's popup is closed so its session is not left open.
                    dismissPopup()
                }
                refreshInstalled()
                Unit
            }
        }

    /**
     * Uninstalls through the controller, then removes every cached action, icon and popup for the
     * id.
     */
    override suspend fun uninstall(extensionId: String): Result<Unit> =
        withContext(Dispatchers.Main.immediate) {
            runCatching {
                val ext = rawExtensions[extensionId]
                    ?: error("Extension $extensionId not found")
                // If the controller fails, this throws before any cache is touched, so the state
                // stays as it was.
                awaitResult(controller.uninstall(ext))
                rawExtensions.remove(extensionId)
                defaultActions.remove(extensionId)
                iconSources.remove(extensionId)
                iconBitmaps.remove(extensionId)
                iconRendersPending.remove(extensionId)
                // Session maps are weakly keyed by session, so only the per-extension entries are
                // removed here.
                sessionActions.values.forEach { it.remove(extensionId) }
                if (_activePopup.value?.extensionId == extensionId) dismissPopup()
                refreshInstalled()
                Unit
            }
        }

    /**
     * Called when the user taps an extension's toolbar entry.
     */
    override fun triggerBrowserAction(extensionId: String) {
        // Clicking lets GeckoView handle the action, which may call onOpenPopup or onTogglePopup
        // back on the delegate.
        val action = effectiveAction(extensionId)
        if (action != null) {
            action.click()
            return
        }
        // No Action delegate fired yet (quiet extension). Fall back to
        // the manifest's options page if it has one, otherwise no-op.
        rawExtensions[extensionId]?.let { ext ->
            val opts = ext.metaData.optionsPageUrl
            if (!opts.isNullOrBlank()) {
                openPopupSession(ext, opts)
            }
        }
    }

    /**
     * Closes the popup session if it is still open and clears both the session and the published
     * state.
     */
    override fun dismissPopup() {
        activePopupSession?.let { s -> if (s.isOpen) s.close() }
        activePopupSession = null
        _activePopup.value = null
    }

    /**
     * Resolves the prompt the UI currently shows, the queue head; with no prompt this does
     * nothing.
     */
    override fun dismissPrompt(allowed: Boolean) {
        _pendingPrompt.value?.onDecision?.invoke(allowed)
    }

    // -- Per-extension delegate wiring --------------------------------

    private fun registerDelegates(ext: WebExtension) {
        // Replaces any delegate set on this instance before; registering the same instance twice
        // is harmless.
        ext.setActionDelegate(object : WebExtension.ActionDelegate {
            override fun onBrowserAction(
                extension: WebExtension,
                session: GeckoSession?,
                action: WebExtension.Action,
            ) = storeAction(extension.id, session, action)

            // Page actions only fill in a default when no browser action default exists, so the
            // toolbar keeps the browser action.
            override fun onPageAction(
                extension: WebExtension,
                session: GeckoSession?,
                action: WebExtension.Action,
            ) {
                // Only a default page action is kept, and it never replaces
                // an existing default action.
                if (session == null && extension.id !in defaultActions) {
                    storeAction(extension.id, null, action)
                }
            }

            // Each open replaces the current popup, because preparePopupSession dismisses it
            // first.
            override fun onOpenPopup(
                extension: WebExtension,
                action: WebExtension.Action,
            ): GeckoResult<GeckoSession>? {
                // Hand Gecko a fresh session for the popup and record
                // the popup state.
                return GeckoResult.fromValue(preparePopupSession(extension))
            }

            // Works as a toggle for the same extension; a popup from another extension is
            // replaced.
            override fun onTogglePopup(
                extension: WebExtension,
                action: WebExtension.Action,
            ): GeckoResult<GeckoSession>? {
                // Two-state toolbar buttons: clicking once opens,
                // clicking again closes. If a popup for the *same*
                // extension is already up, dismiss it; otherwise
                // behave like onOpenPopup.
                if (_activePopup.value?.extensionId == extension.id) {
                    dismissPopup()
                    return GeckoResult.fromValue<GeckoSession>(null)
                }
                return GeckoResult.fromValue(preparePopupSession(extension))
            }
        })

        ext.setTabDelegate(object : WebExtension.TabDelegate {
            // Opens tabs requested by extensions, except during an id's quiet window.
            override fun onNewTab(
                source: WebExtension,
                createDetails: WebExtension.CreateTabDetails,
            ): GeckoResult<GeckoSession>? {
                // Ids without a deadline use 0, so their tabs are never suppressed.
                val quietDeadline = quietUntil[source.id] ?: 0L
                // Returning null means no session is provided for the request.
                if (SystemClock.uptimeMillis() < quietDeadline) return null
                // A request without a URL opens about:blank.
                val opened = openExtensionTab(createDetails.url ?: "about:blank")
                return opened?.let { GeckoResult.fromValue(it) }
            }

            // Options pages open as normal tabs through the supplied callback; blank or missing
            // URLs are ignored.
            override fun onOpenOptionsPage(source: WebExtension) {
                source.metaData.optionsPageUrl?.takeIf { it.isNotBlank() }
                    ?.let(openUrlInNewTab)
            }
        })
    }

    /**
     * A null session means the extension's default action; otherwise the action is scoped to that
     * session.
     */
    private fun storeAction(
        extensionId: String,
        session: GeckoSession?,
        action: WebExtension.Action,
    ) {
        if (session == null) {
            defaultActions[extensionId] = action
        } else {
            // Creates the session's map on first use. Entries disappear once the session is no
            // longer referenced, since the outer map holds its keys weakly.
            sessionActions.getOrPut(session) { HashMap() }[extensionId] = action
        }
        // Every stored action rebuilds the models, so badges and icons follow the latest update.
        refreshActionModels()
    }

    /**
     * Picks the action to show for the active session, falling back to the default.
     */
    private fun effectiveAction(extensionId: String): WebExtension.Action? {
        val default = defaultActions[extensionId]
        val tab = activeSession?.let { sessionActions[it]?.get(extensionId) }
        return when {
            // GeckoView's withDefault fills fields the tab action leaves unset from the default
            // action.
            tab != null && default != null -> tab.withDefault(default)
            tab != null -> tab
            else -> default
        }
    }

    /**
     * Creates and opens a new session for an extension popup and publishes its state; at most one
     * popup exists at a time.
     */
    private fun preparePopupSession(extension: WebExtension): GeckoSession {
        // Closes any earlier popup before the new session replaces the field.
        dismissPopup()
        // A close request from the popup page, such as window.close, dismisses it through the same
        // path as the UI.
        val session = GeckoSession().apply {
            contentDelegate = object : GeckoSession.ContentDelegate {
                override fun onCloseRequest(session: GeckoSession) = dismissPopup()
            }
            // Opened before being handed to GeckoView, which loads the popup content into it.
            open(runtime)
        }
        activePopupSession = session
        // The session id is built from the extension id, so reopening one extension's popup gives
        // the same id.
        _activePopup.value = ExtensionPopupState(
            extensionId = extension.id,
            extensionName = extension.metaData.name?.takeIf { it.isNotBlank() } ?: extension.id,
            sessionId = "popup-${extension.id}",
        )
        return session
    }

    /**
     * Used for the options-page fallback, where this code loads the URL itself instead of
     * GeckoView.
     */
    private fun openPopupSession(extension: WebExtension, url: String) {
        preparePopupSession(extension).loadUri(url)
    }

    /**
     * Reapplies the effective action and rendered icon to each published entry without querying
     * the controller.
     */
    private fun refreshActionModels() {
        val current = _installedExtensions.value
        // Before the first refresh there is nothing to update.
        if (current.isEmpty()) return
        val updated = current.map { installed ->
            requestIcon(installed.id)
            val action = effectiveAction(installed.id)
            // Keeps the entry's previous icon until a rendered bitmap exists for the id.
            val icon = iconBitmaps[installed.id] ?: installed.icon
            // An extension without an action keeps its other fields and only takes the current
            // icon.
            if (action == null) installed.copy(icon = icon) else installed.copy(
                hasBrowserAction = true,
                badgeText = action.badgeText,
                icon = icon,
                badgeBackgroundColor = action.badgeBackgroundColor,
                badgeTextColor = action.badgeTextColor,
            )
        }
        // Skips emitting when nothing changed; bitmaps compare by reference, so a new icon counts
        // as a change.
        if (updated != current) _installedExtensions.value = updated
    }

    /**
     * Asks once per extension and app run to allow it in private browsing,
     * ignoring the new tabs it opens for a while afterwards.
     */
    private fun allowInPrivateBrowsing(extension: WebExtension) {
        // Extensions already allowed are never requested again.
        if (extension.metaData.allowedInPrivateBrowsing) return
        if (!privateBrowsingRequested.add(extension.id)) return
        // Opens a 30-second window in which tabs opened by the extension are ignored.
        quietUntil[extension.id] = SystemClock.uptimeMillis() + 30_000L
        // On success the new instance replaces the cached one only if the extension is still
        // installed, and its delegates are registered again.
        controller.setAllowedInPrivateBrowsing(extension, true).accept(
            { updated ->
                if (updated != null && rawExtensions.containsKey(updated.id)) {
                    rawExtensions[updated.id] = updated
                    registerDelegates(updated)
                }
            },
            { error ->
                Log.w(TAG, "Couldn't allow ${extension.id} in private browsing", error)
            },
        )
    }

    /**
     * Prefers the action's icon, then the manifest icon from the extension's metadata.
     */
    private fun currentIcon(extensionId: String): Image? =
        effectiveAction(extensionId)?.icon ?: rawExtensions[extensionId]?.metaData?.icon

    /**
     * Schedules a bitmap render when the current icon image has changed, and clears the cached
     * icon when there is none.
     */
    private fun requestIcon(extensionId: String) {
        val image = currentIcon(extensionId)
        if (image == null) {
            iconSources.remove(extensionId)
            iconBitmaps.remove(extensionId)
            return
        }
        // Identity check: the same Image instance counts as already rendered. A pending render
        // already covers this id.
        if (iconSources[extensionId] === image || extensionId in iconRendersPending) return
        iconRendersPending.add(extensionId)
        // First render paints immediately; later updates are delayed so
        // that bursts of icon changes coalesce.
        val delay = if (extensionId in iconBitmaps) 300L else 0L
        // Example: the first icon renders with a 0 ms delay; a badge icon change after that waits
        // 300 ms, and further changes in that time merge into one render.
        mainHandler.postDelayed({ renderIcon(extensionId) }, delay)
    }

    /** Decodes the *current* model icon, not the one that asked to render. */
    private fun renderIcon(extensionId: String) {
        // Re-reads the icon at run time, so the render uses the latest image rather than the one
        // present when it was scheduled.
        val image = currentIcon(extensionId)
        if (image == null || !rawExtensions.containsKey(extensionId)) {
            iconRendersPending.remove(extensionId)
            return
        }
        // Recorded before decoding so that requestIcon skips the same image while it decodes.
        iconSources[extensionId] = image
        image.getBitmap(iconPixelSize).accept(
            { bitmap ->
                iconRendersPending.remove(extensionId)
                // Results for an extension that was uninstalled in the meantime are dropped.
                if (bitmap != null && rawExtensions.containsKey(extensionId)) {
                    val previous = iconBitmaps[extensionId]
                    // sameAs compares size, config and pixels, so an identical image does not
                    // trigger a model rebuild.
                    if (previous == null || !previous.looksTheSame(bitmap)) {
                        iconBitmaps[extensionId] = bitmap
                        refreshActionModels()
                    }
                }
                // Icon changes that arrived during the render were skipped as pending; this call
                // schedules them if the current image differs from the one just rendered.
                requestIcon(extensionId)
            },
            { error ->
                iconRendersPending.remove(extensionId)
                Log.w(TAG, "Couldn't render the icon of $extensionId", error)
            },
        )
    }

    /**
     * Pixel-level equality used to suppress updates when a new bitmap looks the same.
     */
    private fun Bitmap.looksTheSame(bitmap: Bitmap): Boolean =
        sameAs(bitmap)

    /**
     * Builds the list model from metadata, the effective action and any rendered icon.
     */
    private fun WebExtension.toInstalled(): InstalledExtension {
        val meta = metaData
        val action = effectiveAction(id)
        // Surface as "popup capable" when there's an Action or a manifest
        // options_ui/options_page to fall back on.
        val hasAction = action != null || !meta.optionsPageUrl.isNullOrBlank()
        return InstalledExtension(
            id = id,
            name = meta.name?.takeIf { it.isNotBlank() } ?: id,
            version = meta.version?.takeIf { it.isNotBlank() } ?: "1.0",
            description = meta.description ?: "",
            enabled = meta.enabled,
            hasBrowserAction = hasAction,
            badgeText = action?.badgeText,
            icon = iconBitmaps[id],
            badgeBackgroundColor = action?.badgeBackgroundColor,
            badgeTextColor = action?.badgeTextColor,
        )
    }

    /** Maps GeckoView install error codes to user-facing messages. */
    private fun Throwable.describeInstallFailure(): Throwable {
        // Only GeckoView install exceptions are translated; other errors pass through.
        val install = this as? WebExtension.InstallException ?: return this
        // Example: code -5 gives the signing message; an unlisted code such as -7 gives "The
        // extension couldn't be installed (error -7)."
        val reason = when (install.code) {
            -100 ->
                return ExtensionInstallCancelledException()
            -1 ->
                "Couldn't download the extension. Check your connection and try again."
            -2, -3 ->
                "The extension file is damaged or incomplete."
            -4 ->
                "The extension file couldn't be read."
            -5 ->
                "This extension isn't signed by Mozilla, so it can't be installed."
            -13 ->
                "This extension can only be installed by an administrator."
            -101 ->
                "The update will finish the next time the extension restarts."
            -10, -14 ->
                "This extension is blocked for security or stability reasons."
            -8 ->
                "That site isn't allowed to install extensions."
            -11 ->
                "This extension isn't compatible with this browser."
            -6, -12 ->
                "This file isn't a supported browser extension."
            else -> "The extension couldn't be installed (error ${install.code})."
        }
        // The original exception is kept as the cause for logging.
        return IllegalStateException(reason, this)
    }

    private companion object {
        const val TAG = "GeckoExtensionManager"
    }
}

/** Suspends until the GeckoResult completes with a value or an error. */
private suspend fun <T> awaitResult(result: GeckoResult<T>): T? =
    suspendCancellableCoroutine { continuation ->
        result.accept(
            { value -> if (continuation.isActive) continuation.resume(value) },
            { error ->
                // Every failure is logged before the coroutine is resumed with it.
                Log.e("GeckoExtensionManager", "GeckoResult failed", error)

                // Resumes only a coroutine that is still active, so a cancelled caller is not
                // resumed again; a null error is replaced with a generic exception.
                if (continuation.isActive) {
                    continuation.resumeWithException(error ?: IllegalStateException("Unknown GeckoView error"))
                }
            },
        )
    }
