/*
 * Enum with two swipe directions, BACK and FORWARD.
 */
package com.evratra.rembrowse.engine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SwipeDirection {
    BACK,
    FORWARD;

    /**
     * Builds the constants once from values() and keeps them as an EnumEntries list.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
