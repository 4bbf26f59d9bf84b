/*
 * Tells whether the children of a split branch are laid out in a row or a column; getEntries
 * exposes both values.
 */
package com.evratra.rembrowse.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Orientation of a split branch node. */
public enum SplitOrientation {
    /** Side-by-side. */
    ROW,
    /** Stacked. */
    COLUMN;

    private static final EnumEntries<SplitOrientation> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SplitOrientation> getEntries() {
        return $ENTRIES;
    }
}
