package com.evratra.rembrowse.engine;

import com.evratra.rembrowse.model.DownloadRequest;
import com.evratra.rembrowse.model.PageContextMenu;
import com.evratra.rembrowse.model.PagePrompt;

import java.util.Set;

/**
 * Engine events for the app; most carry the id of the session they concern.
 */
public interface SessionEventListener {
    void onCaptureDevicesChanged(String sessionId, Set devices, String pageLocation);

    void onCloseRequested(String sessionId);

    void onContextMenuRequested(PageContextMenu menu);

    void onDownloadRequested(DownloadRequest request);

    void onFullScreenChanged(String sessionId, boolean fullscreen);

    void onNewTabRequested(String openerId, String url);

    void onOpenLinkRequested(String openerId, String url, boolean background);

    /**
     * Identified only by askId, so a listener must map it to the request it holds.
     */
    void onPermissionRequestWithdrawn(String askId);

    void onPermissionRequested(SitePermissionAsk ask);

    void onPrintReady(String sessionId, String title, String filePath, boolean printFallback);

    /**
     * Identified only by promptId, matching a prompt from an earlier onPromptRequested.
     */
    void onPromptDismissed(String promptId);

    void onPromptRequested(PagePrompt prompt);

    void onRecordingChanged(String pageLocation, boolean recording);

    void onSessionUpdated(String sessionId, SessionNavigationUpdate update);

    void onSitePermissionsChanged();
}
