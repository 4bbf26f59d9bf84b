/*
 * Turns Gecko's web notifications into Android notifications and keeps them in step with later
 * sends, closes, taps and swipes. A send is checked for private browsing and permission, then
 * turned into SiteNotificationContent. It is recorded in the shared registry under its key with a
 * fresh token before anything is posted, and when it has an icon, the post waits for the icon to
 * load off the main thread and happens only if that token is still current. Every posted
 * notification uses the same numeric id with its key as the tag, and its tap and delete intents
 * carry the key and token so later handlers can match them against the registry. Icons come
 * through a client that resolves only to non-local addresses and follows redirects one hop at a
 * time under one shared deadline.
 */
package com.evratra.rembrowse.engine

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.evratra.rembrowse.R
import com.evratra.rembrowse.model.SiteNotificationContent
import com.evratra.rembrowse.model.SiteNotificationRegistry
import com.evratra.rembrowse.model.SiteNotifications
import com.evratra.rembrowse.model.SiteOrigins
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebNotification
import org.mozilla.geckoview.WebNotificationDelegate

/**
 * Shows the notifications that pages create through Gecko as Android notifications.
 *
 * Each notification is posted under its content's key, so a page sending another with
 * the same key replaces the old one.
 */
class GeckoSiteNotifications(
    context: Context,
    /** The activity a tap on a notification opens. */
    private val tapActivity: Class<*>,
) : WebNotificationDelegate {

    /**
     * Taken from the application, so that keeping it here, in intents and in coroutines does not
     * hold on to an activity.
     */
    private val appContext = context.applicationContext
    private val manager = NotificationManagerCompat.from(appContext)

    /** Runs on the main thread; icons are loaded on [Dispatchers.IO]. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Whether the reason notifications are blocked has been logged, so that it is logged
     * once rather than on every send.
     */
    private var reportedBlocked = false

    /**
     * Private sends and blocked states return before the registry is touched, so nothing is
     * recorded for a notification that was never posted.
     */
    override fun onShowNotification(notification: WebNotification) {
        if (notification.privateBrowsing) {
            // Notifications from private pages are never shown.
            Log.d(TAG, "Not showing a notification from a private page")
            return
        }
        if (!mayPost()) return

        val content = SiteNotifications.contentOf(
            title = notification.title,
            text = notification.text,
            tag = notification.tag,
            iconUrl = notification.imageUrl,
            source = notification.source,
            silent = notification.silent,
        )
        // A fresh token per send tells two sends with the same key apart: a second send replaces
        // the registry's token, so the first send's pending icon load then fails its check and
        // does not post.
        val token = UUID.randomUUID().toString()
        // Written before posting and before any icon load, so that a close arriving during the
        // load removes the entry and the check after the load fails.
        registry.put(content.key, notification, token)

        val iconUrl = content.iconUrl
        // With no icon there is nothing to wait for, so the post happens at once and needs no
        // token check.
        if (iconUrl == null) {
            post(content, token, bitmap = null)
        } else {
            // Main.immediate runs the body directly when already on the main thread, up to the
            // suspension at withContext; the post after it also runs on the main thread.
            scope.launch {
                val icon = withContext(Dispatchers.IO) {
                    // Any failure, from the network or from decoding, becomes a null icon, so the
                    // notification is still posted, just without a large icon.
                    runCatching { loadIcon(iconUrl) }
                        .onFailure { Log.d(TAG, "Couldn't load a notification's icon", it) }
                        .getOrNull()
                }
                // The send may have been dismissed, or sent again, while the icon downloaded.
                // Posting now would resurrect it, or show an earlier revision of it.
                if (registry.holds(content.key, token)) post(content, token, icon)
            }
        }
    }

    /**
     * The key is recomputed from source and tag; when that gives null, the registry is searched
     * for the entry holding this same WebNotification, and if neither finds one there is nothing
     * to close. The entry is removed first, so an icon load still under way no longer passes its
     * token check.
     */
    override fun onCloseNotification(notification: WebNotification) {
        val key = SiteNotifications.keyOf(notification.source, notification.tag)
            ?: registry.keyOf(notification)
            ?: return
        registry.remove(key)
        // All notifications share one numeric id, so the key passed as the tag is what picks out
        // the one to cancel.
        manager.cancel(key, ID_NOTIFICATION)
    }

    /**
     * Auto-cancel takes the notification out of the shade when tapped; the tap and delete intents
     * both carry this post's token, so they can later be matched against the registry's current
     * token for the key.
     */
    private fun post(content: SiteNotificationContent, token: String, bitmap: Bitmap?) {
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_rembrowse)
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setSubText(content.subText)
            .setLargeIcon(bitmap)
            .setSilent(content.silent)
            .setAutoCancel(true)
            .setContentIntent(tapIntent(content, token))
            .setDeleteIntent(dismissIntent(content.key, token))
        // Without a style a long notification is cut off at the shade's single line.
        content.text?.let { notification.setStyle(NotificationCompat.BigTextStyle().bigText(it)) }
        try {
            // An earlier post with the same tag and id is replaced in place.
            manager.notify(content.key, ID_NOTIFICATION, notification.build())
        } catch (e: SecurityException) {
            // The permission may have gone between the check and here.
            registry.remove(content.key)
            Log.w(TAG, "Not allowed to show a site notification", e)
        }
    }

    /**
     * Whether notifications may be posted at all. Why not is logged once, until posting
     * is allowed again.
     */
    private fun mayPost(): Boolean {
        ensureChannel()  // getNotificationChannelCompat() only knows about created ones
        // The first failing check names the reason: the runtime permission, which only exists from
        // API 33, then the app-wide switch, then this channel's importance.
        val reason = when {
            Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                appContext, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED -> "RemBrowse has no permission to post notifications"
            !manager.areNotificationsEnabled() -> "RemBrowse's notifications are turned off"
            // A channel missing from the lookup gives a null importance, which is not
            // IMPORTANCE_NONE, so it does not block.
            manager.getNotificationChannelCompat(CHANNEL_ID)
                ?.importance == NotificationManagerCompat.IMPORTANCE_NONE ->
                "the Site notifications channel is turned off"
            else -> null
        }
        // Clearing the flag on success lets a later block be logged again: blocked, blocked,
        // allowed, blocked logs two lines.
        if (reason == null) {
            reportedBlocked = false
            return true
        }
        if (!reportedBlocked) {
            reportedBlocked = true
            Log.i(TAG, "Not showing site notifications: $reason")
        }
        return false
    }

    /**
     * channelCreated is per instance, so each new instance creates the channel once; the flag only
     * saves repeating the call on every send.
     */
    private fun ensureChannel() {
        if (channelCreated) return
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(
                CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT,
            ).setName("Site notifications")
                .setDescription("Notifications from websites you allowed to show them, such as new messages")
                .build(),
        )
        channelCreated = true
    }

    private var channelCreated = false

    /**
     * Every tap intent uses request code 0, so the data URI built from the key keeps one key's
     * PendingIntent apart from another's. A resend of the same key matches the existing one, and
     * FLAG_UPDATE_CURRENT replaces its extras, token included. FLAG_IMMUTABLE meets the explicit
     * mutability flag that API 31 and later require.
     */
    private fun tapIntent(content: SiteNotificationContent, token: String): PendingIntent {
        val intent = Intent(appContext, tapActivity)
            .setAction(ACTION_OPEN_NOTIFICATION)
            .setData(uriOf(content.key))
            .putExtra(EXTRA_KEY, content.key)
            .putExtra(EXTRA_TOKEN, token)
            .putExtra(EXTRA_SOURCE, content.sourceUrl)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            appContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Built like the tap's intent, but as a broadcast to SiteNotificationDismissReceiver, sent
     * when the notification is swiped away or cleared, carrying this post's key and token.
     */
    private fun dismissIntent(key: String, token: String): PendingIntent {
        val intent = Intent(appContext, SiteNotificationDismissReceiver::class.java)
            // Its own action, so that it is never taken for the tap's intent.
            .setAction(ACTION_DISMISSED)
            .setData(uriOf(key))
            .putExtra(EXTRA_KEY, key)
            .putExtra(EXTRA_TOKEN, token)
        return PendingIntent.getBroadcast(
            appContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The address comes from the page, so it is checked up front and at every redirect,
     * the response is bounded, and the work carries its own deadline.
     */
    private fun loadIcon(url: String): Bitmap? {
        // data: URLs are decoded on the device and never reach the network; anything else goes
        // through download, and a null from either ends the load.
        val bytes = if (url.startsWith("data:", ignoreCase = true)) {
            SiteNotifications.dataUrlBytes(url)
        } else {
            download(url)
        } ?: return null

        // With inJustDecodeBounds the first decode reads only the header and allocates no pixels,
        // filling outWidth and outHeight, which are -1 when the bytes are not an image, so the
        // size check runs before any full decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (!SiteNotifications.isAcceptableIconSize(bounds.outWidth, bounds.outHeight)) {
            return null
        }
        val options = BitmapFactory.Options().apply {
            // A sample size of n keeps about one pixel in n along each side; for example, 4 turns
            // a 1024 by 1024 image into 256 by 256, a sixteenth of the memory.
            inSampleSize = SiteNotifications.iconSampleSize(bounds.outWidth, bounds.outHeight)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /**
     * Makes up to four requests, the first plus at most three redirects, all within one 3-second
     * deadline. Each Location is resolved against the URL just requested, so relative ones work,
     * and is then passed through SiteNotifications.iconUrlOf; a null at any step gives up.
     */
    private fun download(iconUrl: String): ByteArray? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
        var url = iconUrl
        repeat(4) {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", GeckoSession.getDefaultUserAgent())
                .build()
            val call = iconClient.newCall(request)
            // Measured per hop: if the first hop took 2.5 s, the second gets 0.5 s, and once
            // nothing is left no further request is made.
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0) return null
            // The call timeout covers the whole call, and the deadline spans every redirect.
            call.timeout().timeout(remaining, TimeUnit.NANOSECONDS)
            // use closes the response on every exit, including return@repeat, which ends this pass
            // and starts the next hop with the new url.
            call.execute().use { response ->
                if (response.isRedirect) {
                    url = response.header("Location")
                        ?.let { response.request.url.resolve(it) }
                        ?.toString()
                        ?.let(SiteNotifications::iconUrlOf)
                        ?: return null
                    return@repeat
                }
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                // contentLength is -1 when the server declares none, so this only rejects a
                // declared oversize early; the buffered check below catches the rest.
                if (body.contentLength() > MAX_ICON_BYTES) return null
                // Buffering one byte past the cap tells a body that is too large from one that fits.
                val source = body.source()
                // request returns true once MAX_ICON_BYTES + 1 bytes are buffered: a body of
                // exactly 1,048,576 bytes runs out first and is read whole, while one of 1,048,577
                // is refused.
                if (source.request(MAX_ICON_BYTES + 1)) return null
                return source.readByteArray()
            }
        }
        return null  // too many redirects
    }

    /**
     * Connects only to public addresses and follows no redirects on its own, so that
     * [download] checks every hop.
     */
    private val iconClient: OkHttpClient by lazy {
        // Built on first use, which happens inside download on an IO thread, and then reused by
        // this instance.
        OkHttpClient.Builder()
            .dns(PublicAddressesOnly)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    private object PublicAddressesOnly : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Addresses are filtered rather than the host refused outright, so a name resolving to
            // both local and public addresses connects only to the public ones; Dns.SYSTEM itself
            // throws UnknownHostException for a name that does not resolve.
            val addresses = Dns.SYSTEM.lookup(hostname).filterNot { SiteNotifications.isLocalAddress(it.address) }
            // No public address is left: fail the lookup as if the host were unknown.
            if (addresses.isEmpty()) throw UnknownHostException("$hostname is on this device or the local network")
            return addresses
        }
    }

    /**
     * The registry lives here, shared by every instance, so code holding only a tap's intent can
     * reach its WebNotification through takeNotificationOf.
     */
    companion object {
        private const val TAG = "GeckoSiteNotifications"
        private const val ID_NOTIFICATION = 1
        private const val CHANNEL_ID = "site_notifications"
        private const val ACTION_OPEN_NOTIFICATION = "com.evratra.rembrowse.action.OPEN_SITE_NOTIFICATION"
        private const val ACTION_DISMISSED = "com.evratra.rembrowse.action.SITE_NOTIFICATION_DISMISSED"
        private const val EXTRA_KEY = "com.evratra.rembrowse.extra.SITE_NOTIFICATION_KEY"
        private const val EXTRA_TOKEN = "com.evratra.rembrowse.extra.SITE_NOTIFICATION_TOKEN"
        private const val EXTRA_SOURCE = "com.evratra.rembrowse.extra.SITE_NOTIFICATION_SOURCE"
        /**
         * 1,048,576 bytes is 1 MiB, the cap on an icon's response body.
         */
        private const val MAX_ICON_BYTES = 1_048_576L

        /** Each posted notification's [WebNotification], under its key and the token of its latest post. */
        internal val registry = SiteNotificationRegistry<WebNotification>()

        /** The [WebNotification] a tapped notification came from, if its key and token are still current. */
        fun takeNotificationOf(intent: Intent): WebNotification? = registry.take(
            intent.getStringExtra(EXTRA_KEY),
            intent.getStringExtra(EXTRA_TOKEN),
        )

        /** The source address carried by a tap's intent, if it has an origin. */
        fun sourceOf(intent: Intent): String? = intent.getStringExtra(EXTRA_SOURCE)
            ?.takeIf { SiteOrigins.originOf(it) != null }

        /**
         * The key becomes the scheme-specific part of an opaque URI, so intents that differ only
         * by key are not equal under Intent.filterEquals and get separate PendingIntents.
         */
        private fun uriOf(key: String) = Uri.fromParts("rembrowse-notification", key, null)
    }
}
