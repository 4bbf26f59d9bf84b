/*
 * Lists the browser actions a shortcut can trigger, one constant per action, with no fields or
 * behaviour beyond the constants themselves; their declaration order fixes each ordinal.
 */
package com.evratra.rembrowse.util;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum BrowserShortcut {
    NEW_TAB,
    NEW_TERMINAL,
    CLOSE_TAB,
    FOCUS_ADDRESS_BAR,
    RELOAD,
    BACK,
    FORWARD,
    NEXT_TAB,
    PREVIOUS_TAB,
    TOGGLE_BOOKMARK,
    COMMAND_PALETTE,
    OPEN_SETTINGS,
    OPEN_DOWNLOADS,
    OPEN_HISTORY,
    TOGGLE_SPLIT_VIEW,
    LAYOUT_SINGLE,
    LAYOUT_SIDE_BY_SIDE,
    LAYOUT_STACKED,
    LAYOUT_GRID,
    LAYOUT_ONE_AND_TWO,
    FIND_IN_PAGE,
    FIND_NEXT,
    FIND_PREVIOUS,
    GO_TO_ADDRESS,
    PRINT,
    SCREENSHOT;

    /**
     * Built from values(), so it holds every constant above in that same order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
