package com.evratra.rembrowse.data;

import com.evratra.rembrowse.model.SiteOrigins;
import com.evratra.rembrowse.model.SitePermissionEntry;
import com.evratra.rembrowse.model.SitePermissionKind;
import com.evratra.rembrowse.model.SitePermissionState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;

/**
 * Helpers over a map of origin to a map of permission kind to state.
 */
public abstract class SitePermissionStoreKt {
    /**
     * Flattens the map into one entry per origin and kind, in map iteration order; an empty map
     * gives an empty list.
     */
    static final List entriesOf(Map decisions) {
        ArrayList result = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) decisions.entrySet()) {
            String origin = (String) entry.getKey();
            Map byPermission = (Map) entry.getValue();
            Collection originEntries = new ArrayList(byPermission.size());
            for (Map.Entry permission : (Set<Map.Entry>) byPermission.entrySet()) {
                SitePermissionKind kind = (SitePermissionKind) permission.getKey();
                SitePermissionState state = (SitePermissionState) permission.getValue();
                originEntries.add(new SitePermissionEntry(origin, SiteOrigins.INSTANCE.displayHost(origin), kind, state, null, 16, null));
            }
            CollectionsKt.addAll(result, originEntries);
        }
        return result;
    }

    /**
     * Returns true only when the map changed; a null state removes the decision instead of storing
     * it.
     */
    static final boolean applyDecision(Map decisions, String origin, SitePermissionKind kind, SitePermissionState state) {
        SitePermissionState currentForOrigin = null;
        if (state != null) {
            Map map = (Map) decisions.get(origin);
            SitePermissionState current = map != null ? (SitePermissionState) map.get(kind) : null;
            // Setting the state already stored is a no-op and reports no change.
            if (current == state) {
                return false;
            }
            Object perOrigin = decisions.get(origin);
            if (perOrigin == null) {
                // Per-origin maps are created lazily and keep insertion order.
                perOrigin = new LinkedHashMap();
                decisions.put(origin, perOrigin);
            }
            ((Map) perOrigin).put(kind, state);
            return true;
        }
        Map map2 = (Map) decisions.get(origin);
        if (map2 != null) {
            currentForOrigin = (SitePermissionState) map2.remove(kind);
        }
        // Also covers an unknown origin, where map2 is null and is never touched below.
        if (currentForOrigin == null) {
            return false;
        }
        // Drop the origin once its last decision is gone
        if (map2.isEmpty()) {
            // Clearing an origin's only kind therefore returns true once, and a second clear
            // returns false.
            decisions.remove(origin);
        }
        return true;
    }
}
