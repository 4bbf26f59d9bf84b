package com.evratra.rembrowse.engine

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.evratra.rembrowse.data.SitePermissionStore
import com.evratra.rembrowse.model.PermissionAnswer
import com.evratra.rembrowse.model.SiteOrigins
import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission

private val LOCATION_PERMISSIONS = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

// Permission type names as the engine names them; kept as given.
private val STALE_DENIAL_TYPES = setOf("geolocation", "desktop-notification", "media-key-system-access", "persistent-storage")

/**
 * Retry waits of 5 s, 30 s, 2 min and 5 min, in that order.
 */
private val CLEANUP_RETRY_DELAYS_MS = listOf(5_000L, 30_000L, 120_000L, 300_000L)

/**
 * A site permission record read from GeckoView, compared by value.
 */
data class GeckoPermissionRow(
    val uri: String,
    val principal: String,
    val type: String,
    val value: Int,
    private val privateMode: Boolean,
    private val contextId: String?,
) {
    // True for rows outside private browsing and without a context id.
    val isPlain: Boolean get() = !privateMode && contextId.isNullOrEmpty()
}

/**
 * One outstanding page permission question. [answer] is final: a second call
 * is ignored.
 *
 * @property id identifies this ask.
 * @property tabId the tab the question was asked in.
 * @property origin the origin the question is asked for.
 */
class SitePermissionAsk(
    val id: String,
    val tabId: String,
    val origin: String,
    val kinds: Set<SitePermissionKind>,
    val embeddedOrigin: String?,
    val stored: Map<SitePermissionKind, SitePermissionState>,
    private val onAnswer: (PermissionAnswer) -> Unit,
) {
    private val answered = AtomicBoolean(false)
    val isAnswered: Boolean get() = answered.get()

    fun answer(answer: PermissionAnswer) {
        // compareAndSet lets exactly one caller through, even across threads, so onAnswer runs at
        // most once. isAnswered turns true before onAnswer is invoked.
        if (answered.compareAndSet(false, true)) onAnswer(answer)
    }
}

/**
 * The site permissions of the engine's sessions: a page's question goes to the tab's listener
 * as a [SitePermissionAsk], allow and block answers are kept in [store], and a grant that needs
 * an Android runtime permission asks the system for it through [requester] first.
 * Runs on the main thread.
 */
internal class GeckoSitePermissions(
    private val context: Context,
    private val store: SitePermissionStore,
    private val requester: AndroidPermissionRequester?,
) {
    /** The origin of the page each tab shows, by tab id. */
    private val pageOrigins = ConcurrentHashMap<String, String>()
    /** Questions not answered yet, by ask id. */
    private val pending = mutableMapOf<String, Pair<GeckoSessionHandle, SitePermissionAsk>>()
    private var askSerial = 0L

    /**
     * Once per install, drops the blocks of [STALE_DENIAL_TYPES] the user never chose, so those
     * sites are asked again.
     */
    fun start() {
        if (store.staleDenialsCleared) return
        val userDenials = store.userDenials
        store.entries()
            .filter { it.state == SitePermissionState.BLOCK && typeNameOf(it.kind) in STALE_DENIAL_TYPES }
            .filterNot { "${it.origin} ${it.kind}" in userDenials }
            .forEach { store.set(it.origin, it.kind, null) }
        store.staleDenialsCleared = true
    }

    fun onLocationChange(
        handle: GeckoSessionHandle,
        url: String?,
        perms: MutableList<ContentPermission>,
    ) {
        val origin = SiteOrigins.originOf(url)
        if (origin == null) pageOrigins.remove(handle.tabId) else pageOrigins[handle.tabId] = origin
    }

    fun pageOriginOf(tabId: String): String? = pageOrigins[tabId]

    /** The page's content is gone, so its questions are too. */
    fun onPageGone(handle: GeckoSessionHandle) = withdraw(handle)

    /** A new page is loading; the old page's questions go with it. */
    fun onPageStart(handle: GeckoSessionHandle, url: String) = withdraw(handle)

    fun onSessionClosed(handle: GeckoSessionHandle) {
        withdraw(handle)
        pageOrigins.remove(handle.tabId)
    }

    fun load(onResult: (List<SitePermissionEntry>) -> Unit) = onResult(store.entries())

    fun set(origin: String, kind: SitePermissionKind, state: SitePermissionState?, embeddedOrigin: String?) {
        store.set(origin, kind, state)
        val denial = "$origin $kind"
        store.userDenials = if (state == SitePermissionState.BLOCK) store.userDenials + denial else store.userDenials - denial
    }

    fun clear(origin: String) {
        store.clear(origin)
        store.userDenials = store.userDenials.filterNotTo(mutableSetOf()) { it.startsWith("$origin ") }
    }

    /** The session's PermissionDelegate: page questions become asks for [handle]'s listener. */
    fun delegateFor(handle: GeckoSessionHandle): GeckoSession.PermissionDelegate =
        object : GeckoSession.PermissionDelegate {
            override fun onContentPermissionRequest(
                session: GeckoSession,
                perm: ContentPermission,
            ): GeckoResult<Int> {
                val kind = kindOf(perm.permission)
                val origin = SiteOrigins.originOf(perm.uri)
                // Anything the app doesn't ask about is left to Gecko's own prompt value.
                if (kind == null || origin == null) return GeckoResult.fromValue(ContentPermission.VALUE_PROMPT)
                val result = GeckoResult<Int>()
                ask(handle, origin, setOf(kind), perm.thirdPartyOrigin,
                    { result.complete(ContentPermission.VALUE_ALLOW) },
                    { result.complete(ContentPermission.VALUE_DENY) })
                return result
            }

            override fun onMediaPermissionRequest(
                session: GeckoSession,
                uri: String,
                video: Array<GeckoSession.PermissionDelegate.MediaSource>?,
                audio: Array<GeckoSession.PermissionDelegate.MediaSource>?,
                callback: GeckoSession.PermissionDelegate.MediaCallback,
            ) {
                val origin = SiteOrigins.originOf(uri) ?: return callback.reject()
                val kinds = buildSet {
                    if (!video.isNullOrEmpty()) add(SitePermissionKind.CAMERA)
                    if (!audio.isNullOrEmpty()) add(SitePermissionKind.MICROPHONE)
                }
                ask(handle, origin, kinds, null,
                    { callback.grant(video?.firstOrNull(), audio?.firstOrNull()) },
                    { callback.reject() })
            }

            override fun onAndroidPermissionsRequest(
                session: GeckoSession,
                permissions: Array<String>?,
                callback: GeckoSession.PermissionDelegate.Callback,
            ) {
                withAndroidPermissions(permissions.orEmpty().toList()) { granted ->
                    if (granted) callback.grant() else callback.reject()
                }
            }
        }

    /**
     * Puts a question for [kinds] to the tab's listener. Its answer runs [grant] or [deny] once;
     * allow and block are stored for the origin.
     */
    private fun ask(
        handle: GeckoSessionHandle,
        origin: String,
        kinds: Set<SitePermissionKind>,
        embeddedOrigin: String?,
        grant: () -> Unit,
        deny: () -> Unit,
    ) {
        val id = "permission-${++askSerial}"
        val ask = SitePermissionAsk(id, handle.tabId, origin, kinds, embeddedOrigin, store.decisions(origin)) { answer ->
            pending.remove(id)
            when (answer) {
                PermissionAnswer.ALLOW, PermissionAnswer.ALLOW_ONCE -> {
                    val state = if (answer == PermissionAnswer.ALLOW) SitePermissionState.ALLOW else null
                    // The page only gets what Android lets the app have.
                    withAndroidPermissions(kinds.flatMap(::androidPermissionsOf)) { granted ->
                        if (granted) decided(handle, origin, kinds, state, grant, deny) else deny()
                    }
                }
                PermissionAnswer.BLOCK -> decided(handle, origin, kinds, SitePermissionState.BLOCK, grant, deny)
                PermissionAnswer.DISMISS -> deny()
            }
        }
        // Registered first: the listener may answer before it returns.
        pending[id] = handle to ask
        handle.listener.onPermissionRequested(ask)
    }

    /** Stores [state] for [kinds] (none for a one-time grant), then lets the page have its answer. */
    private fun decided(
        handle: GeckoSessionHandle,
        origin: String,
        kinds: Set<SitePermissionKind>,
        state: SitePermissionState?,
        grant: () -> Unit,
        deny: () -> Unit,
    ) {
        if (state != null) {
            kinds.forEach { set(origin, it, state, null) }
            handle.listener.onSitePermissionsChanged()
        }
        if (state == SitePermissionState.BLOCK) deny() else grant()
    }

    /** Asks Android for [permissions] not granted yet; [onResult] gets whether the page may have them. */
    private fun withAndroidPermissions(permissions: List<String>, onResult: (Boolean) -> Unit) {
        // Either location permission is enough for a page's location.
        fun enough(granted: (String) -> Boolean) = permissions.all {
            granted(it) || (it in LOCATION_PERMISSIONS && LOCATION_PERMISSIONS.any(granted))
        }
        when {
            enough(::isGranted) -> onResult(true)
            requester == null -> onResult(false)
            else -> requester.request(permissions) { granted -> onResult(enough { it in granted }) }
        }
    }

    private fun isGranted(permission: String): Boolean =
        requester?.isGranted(permission)
            ?: (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)

    /** Withdraws the questions [handle]'s page still has open; the page is denied. */
    private fun withdraw(handle: GeckoSessionHandle) {
        pending.filterValues { it.first === handle }.forEach { (id, entry) ->
            handle.listener.onPermissionRequestWithdrawn(id)
            entry.second.answer(PermissionAnswer.DISMISS)
        }
    }

    private fun kindOf(permission: Int): SitePermissionKind? = when (permission) {
        GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION -> SitePermissionKind.LOCATION
        GeckoSession.PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION -> SitePermissionKind.NOTIFICATIONS
        GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS -> SitePermissionKind.PROTECTED_CONTENT
        GeckoSession.PermissionDelegate.PERMISSION_STORAGE_ACCESS -> SitePermissionKind.STORAGE_ACCESS
        else -> null
    }

    /** The engine's type name of [kind]. */
    private fun typeNameOf(kind: SitePermissionKind): String? = when (kind) {
        SitePermissionKind.LOCATION -> "geolocation"
        SitePermissionKind.NOTIFICATIONS -> "desktop-notification"
        SitePermissionKind.PROTECTED_CONTENT -> "media-key-system-access"
        else -> null
    }

    private fun androidPermissionsOf(kind: SitePermissionKind): List<String> = when (kind) {
        SitePermissionKind.LOCATION -> LOCATION_PERMISSIONS
        SitePermissionKind.CAMERA -> listOf(Manifest.permission.CAMERA)
        SitePermissionKind.MICROPHONE -> listOf(Manifest.permission.RECORD_AUDIO)
        else -> emptyList()
    }
}
