package com.evratra.rembrowse.engine;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

/**
 * The StateFlow getters expose current values; methods taking a Continuation suspend.
 */
public interface ExtensionManager {
    void dismissPopup();

    void dismissPrompt(boolean granted);

    StateFlow getActivePopup();

    StateFlow getInstalledExtensions();

    StateFlow getPendingPrompt();

    /**
     * Installs from a user-given uri, unlike installTrusted, which takes an id and a download url.
     */
    Object installFromUri_gIAlu_s(String uri, Continuation continuation);

    Object installTrusted_0E7RQCE(String id, String downloadUrl, Continuation continuation);

    Object refreshInstalled_IoAF18A(Continuation continuation);

    Object setEnabled_0E7RQCE(String id, boolean enabled, Continuation continuation);

    void triggerBrowserAction(String id);

    Object uninstall_gIAlu_s(String id, Continuation continuation);
}
