/*
 * Defines loading and saving of a PersistedBrowserState and leaves the storage mechanism to
 * implementations.
 */
package com.evratra.rembrowse.data;

import com.evratra.rembrowse.model.PersistedBrowserState;

public interface BrowserStateRepository {
    PersistedBrowserState loadState();

    void saveState(PersistedBrowserState state);
}
