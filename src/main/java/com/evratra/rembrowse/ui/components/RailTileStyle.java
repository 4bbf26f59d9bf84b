/*
 * Picks among three drawing styles for a rail entry; the enum is package-private, so it is visible
 * only within this package.
 */
package com.evratra.rembrowse.ui.components;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * How a rail tile entry is drawn: a `Button`, an open `Tab`, or a `Pinned` site.
 */
enum RailTileStyle {
    Button,
    Tab,
    Pinned;

    private static final EnumEntries<RailTileStyle> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
