package com.evratra.rembrowse.data;

import com.evratra.rembrowse.model.SitePermissionKind;
import com.evratra.rembrowse.model.SitePermissionState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores per-origin permission decisions plus denial and temporary-grant sets, and a flag for
 * stale denial cleanup.
 */
public interface SitePermissionStore {
    void clear(String origin);

    Map decisions(String origin);

    List entries();

    boolean getStaleDenialsCleared();

    Set getTemporaryGrants();

    Set getUserDenials();

    /**
     * Sets one kind's state for an origin; clear removes all of that origin's decisions.
     */
    void set(String origin, SitePermissionKind kind, SitePermissionState state);

    void setStaleDenialsCleared(boolean value);

    void setTemporaryGrants(Set set);

    void setUserDenials(Set set);
}
