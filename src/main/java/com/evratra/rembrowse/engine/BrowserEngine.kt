package com.evratra.rembrowse.engine

import com.evratra.rembrowse.model.SitePermissionEntry
import com.evratra.rembrowse.model.SitePermissionKind
import com.evratra.rembrowse.model.SitePermissionState

/**
 * Sessions are addressed by the string id given to createSession; later calls use the same id.
 */
interface BrowserEngine {
    fun clearSitePermissions(origin: String)

    fun closeAll()

    fun closeSession(tabId: String)

    fun createSession(
        tabId: String,
        initialUrl: String,
        useDesktopMode: Boolean,
        listener: SessionEventListener,
    ): BrowserSessionHandle

    fun getSession(tabId: String): BrowserSessionHandle?

    fun loadSitePermissions(onResult: (List<SitePermissionEntry>) -> Unit)

    fun setEnhancedPrivacy(enabled: Boolean)

    /**
     * Takes the embedded origin as well as the origin, so a change can be tied to one frame.
     */
    fun setSitePermission(origin: String, kind: SitePermissionKind, state: SitePermissionState?, embeddedOrigin: String?)
}
