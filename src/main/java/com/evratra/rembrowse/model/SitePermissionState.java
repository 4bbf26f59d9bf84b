/*
 * Holds the two answers that can be stored; PermissionAnswer's ALLOW_ONCE and DISMISS have no
 * counterpart here.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** A persisted answer. */
public enum SitePermissionState {
    ALLOW,
    BLOCK;

    private static final EnumEntries<SitePermissionState> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SitePermissionState> getEntries() {
        return $ENTRIES;
    }
}
