package com.evratra.rembrowse.engine;

import com.evratra.rembrowse.model.SitePermissionKind;
import com.evratra.rembrowse.model.SitePermissionState;

import kotlin.jvm.functions.Function1;

/**
 * Sessions are addressed by the string id given to createSession; later calls use the same id.
 */
public interface BrowserEngine {
    void clearSitePermissions(String origin);

    void closeAll();

    void closeSession(String id);

    BrowserSessionHandle createSession(String id, String startUrl, boolean isPrivate, SessionEventListener listener);

    BrowserSessionHandle getSession(String id);

    void loadSitePermissions(Function1 function1);

    void setEnhancedPrivacy(boolean enabled);

    /**
     * Takes a session id as well as the origin, so a change can be tied to one session.
     */
    void setSitePermission(String origin, SitePermissionKind kind, SitePermissionState state, String sessionId);
}
