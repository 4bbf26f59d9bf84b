package com.evratra.rembrowse.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Tells a page that its site notification was dismissed, when the notification's
 * dismissal broadcast arrives.
 */
class SiteNotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != "com.evratra.rembrowse.action.SITE_NOTIFICATION_DISMISSED") return
        val notification = GeckoSiteNotifications.takeNotificationOf(intent) ?: return
        // A failing dismiss is only logged, so it can't fail the broadcast.
        runCatching { notification.dismiss() }.onFailure {
            Log.w("GeckoSiteNotifications", "Couldn't tell a page its notification was dismissed", it)
        }
    }
}
