package com.evratra.rembrowse.engine;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class GeckoSitePermissionsKt {
    /**
     * Retry waits of 5 s, 30 s, 2 min and 5 min, in that order.
     */
    static final List CLEANUP_RETRY_DELAYS_MS;
    static final List LOCATION_PERMISSIONS;
    static final Set STALE_DENIAL_TYPES;

    static {
        LOCATION_PERMISSIONS = CollectionsKt.listOf((Object[]) new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        // Permission type names as the engine names them; kept as given.
        STALE_DENIAL_TYPES = SetsKt.setOf((Object[]) new String[]{"geolocation", "desktop-notification", "media-key-system-access", "persistent-storage"});
        CLEANUP_RETRY_DELAYS_MS = CollectionsKt.listOf((Object[]) new Long[]{5000L, 30000L, 120000L, 300000L});
    }
}
