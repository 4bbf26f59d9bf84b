/*
 * Enumerates replies to a site permission prompt; DISMISS is its own value, separate from BLOCK,
 * so callers can tell them apart.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** How the user answered a site permission prompt. */
public enum PermissionAnswer {
    ALLOW,
    /** Allow this one time. */
    ALLOW_ONCE,
    BLOCK,
    DISMISS;

    private static final EnumEntries<PermissionAnswer> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
