/*
 * Enumerates the three extensions tabs; $ENTRIES holds them in declaration order as a Kotlin
 * entries list.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The extensions tabs: Installed, Discover, and install-by-xpi. */
public enum ExtensionsTab {
    INSTALLED,
    DISCOVER_AMO,
    INSTALL_XPI;

    private static final EnumEntries<ExtensionsTab> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
