package com.evratra.rembrowse.engine

import com.evratra.rembrowse.model.DownloadRequest
import com.evratra.rembrowse.model.PageContextMenu
import com.evratra.rembrowse.model.PagePrompt
import com.evratra.rembrowse.model.SitePermissionKind

/**
 * Engine events for the app; most carry the id of the tab they concern.
 */
interface SessionEventListener {
    fun onCaptureDevicesChanged(tabId: String, devices: Set<SitePermissionKind>, pageOrigin: String?)

    fun onCloseRequested(tabId: String)

    fun onContextMenuRequested(menu: PageContextMenu)

    fun onDownloadRequested(request: DownloadRequest)

    fun onFullScreenChanged(tabId: String, fullscreen: Boolean)

    fun onNewTabRequested(url: String, opener: String?)

    fun onOpenLinkRequested(tabId: String, url: String, inForeground: Boolean)

    /**
     * Identified only by askId, so a listener must map it to the request it holds.
     */
    fun onPermissionRequestWithdrawn(askId: String)

    fun onPermissionRequested(ask: SitePermissionAsk)

    fun onPrintReady(tabId: String, pdfPath: String, documentName: String, pageInitiated: Boolean)

    /**
     * Identified only by promptId, matching a prompt from an earlier onPromptRequested.
     */
    fun onPromptDismissed(promptId: String)

    fun onPromptRequested(prompt: PagePrompt)

    fun onRecordingChanged(tabId: String, recording: Boolean)

    fun onSessionUpdated(tabId: String, update: SessionNavigationUpdate)

    fun onSitePermissionsChanged()
}
