/*
 * Names the five regions of a drop target: the center or one of four edges.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DropZone {
    CENTER,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    private static final EnumEntries<DropZone> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
