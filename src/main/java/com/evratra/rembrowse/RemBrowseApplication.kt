package com.evratra.rembrowse

import android.app.Application
import com.evratra.rembrowse.engine.GeckoBrowserEngine
import com.evratra.rembrowse.engine.GeckoSiteNotifications
import org.mozilla.geckoview.GeckoRuntime

/** Process-wide GeckoRuntime, created on first use. */
class RemBrowseApplication : Application() {
    /**
     * Lazy, so it is built once and on first read, with the notification delegate set before any
     * caller sees the runtime.
     */
    val geckoRuntime: GeckoRuntime by lazy {
        GeckoBrowserEngine.createRuntime(applicationContext).apply {
            // Notifications raised by web pages.
            webNotificationDelegate = GeckoSiteNotifications(applicationContext, MainActivity::class.java)
        }
    }
}
