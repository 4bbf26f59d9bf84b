/*
 * Names the resources a page can request and reports, per kind, whether its prompt offers a
 * one-time grant.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** What a page asked to use. */
public enum SitePermissionKind {
    CAMERA,
    MICROPHONE,
    LOCATION,
    NOTIFICATIONS,
    PROTECTED_CONTENT,
    STORAGE_ACCESS;

    private static final EnumEntries<SitePermissionKind> $ENTRIES = EnumEntriesKt.enumEntries(values());

    /** Whether the prompt offers a one-time allow, alongside allow and block. */
    public final boolean getOffersAllowOnce() {
        // Only camera, microphone and location return true; notifications, protected content and
        // storage access get just allow and block.
        return this == CAMERA || this == MICROPHONE || this == LOCATION;
    }

    public static EnumEntries<SitePermissionKind> getEntries() {
        return $ENTRIES;
    }
}
