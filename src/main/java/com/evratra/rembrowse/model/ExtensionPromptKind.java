/*
 * Distinguishes what an extension prompt confirms; $ENTRIES holds the values as an entries list
 * built once from values().
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** What an install/update/optional-permission prompt is confirming. */
public enum ExtensionPromptKind {
    INSTALL,
    UPDATE,
    OPTIONAL_PERMISSIONS;

    private static final EnumEntries<ExtensionPromptKind> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
